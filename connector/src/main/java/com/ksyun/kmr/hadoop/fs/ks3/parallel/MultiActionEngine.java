/*
 * Runs a pool of worker handlers over a Disruptor ring buffer. sendData publishes maps through
 * EventProducer, and parallelNum EventHandlers consume them with the given processor, sharing one
 * RateLimiter. receivedNum counts what came in and handledNum counts what increHandledNum reports
 * as finished. An AtomicReference<Exception>, which can be shared by several engines, marks
 * failure and makes every sharing engine refuse new data. shutdown must be called exactly once
 * after sending ends: it waits up to timeoutConf, forces a halt on failure, and throws if any
 * error was recorded or the two counts differ.
 */
package com.ksyun.kmr.hadoop.fs.ks3.parallel;

import com.ksyun.kmr.hadoop.fs.ks3.Utils;
import com.ksyun.kmr.hadoop.fs.ks3.bean.Event;

import java.util.Map;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import valvavel.com.google.common.util.concurrent.RateLimiter;
import valvavel.com.lmax.disruptor.BlockingWaitStrategy;
import valvavel.com.lmax.disruptor.RingBuffer;
import valvavel.com.lmax.disruptor.dsl.Disruptor;
import valvavel.com.lmax.disruptor.dsl.ProducerType;
import valvavel.org.apache.commons.lang3.tuple.Pair;

public class MultiActionEngine implements EngineShutter {
    private static final Logger LOG = LoggerFactory.getLogger(MultiActionEngine.class);
    /**
     * Assigned only after the disruptor has fully started, so the null checks in shutdown cover a
     * failed start.
     */
    private Disruptor<Event> disruptor;
    private String name;
    private int bufferSize;
    private int parallelNum;
    private EventHandler.Processor processor;
    private EventProducer producer;
    /**
     * Incremented on every sendData call, including calls rejected after a failure.
     */
    private AtomicInteger receivedNum = new AtomicInteger(0);
    /**
     * Raised through increHandledNum; shutdown requires it to equal receivedNum.
     */
    private AtomicInteger handledNum = new AtomicInteger(0);
    /**
     * Set by the first shutdown call; any later call throws instead of stopping again.
     */
    private boolean beginShutdown = false;
    private RateLimiter rateLimiter;
    /**
     * Non-null means the job failed; the same reference may be shared with other engines and the
     * caller.
     */
    public AtomicReference<Exception> exception;
    /**
     * Kept so a forced shutdown can interrupt every thread this builder recorded.
     */
    private ThreadFactoryBuilder threadFactoryBuilder;
    /**
     * How long shutdown waits for queued events, 10 minutes by default; the value is static, so it
     * is shared by every engine.
     */
    public static Pair<Integer, TimeUnit> defaultTimeoutConf = Pair.of(10, TimeUnit.MINUTES);
    public static Pair<Integer, TimeUnit> timeoutConf = defaultTimeoutConf;


    /**
     * Restores the shared shutdown wait after timeoutConf has been replaced.
     */
    public static void resetTimeoutConf(){
        timeoutConf = defaultTimeoutConf;
    }

    /**
     * The disruptor starts inside the constructor, so workers are consuming as soon as it returns;
     * the Disruptor requires bufferSize to be a power of two.
     */
    public MultiActionEngine(
            String name,
            int bufferSize,
            int parallelNum,
            RateLimiter rateLimiter,
            AtomicReference<Exception> exception,
            EventHandler.Processor processor) {
        this.name = name;
        this.bufferSize = bufferSize;
        this.parallelNum = parallelNum;
        this.rateLimiter = rateLimiter;
        this.processor = processor;
        this.exception = exception;
        initDisruptor();
    }

    public MultiActionEngine(
            String name,
            int bufferSize,
            int parallelNum,
            int rateLimit,
            EventHandler.Processor processor) {
        // rateLimit becomes permits per second; the fresh exception reference keeps this engine's
        // failures private to it.
        this(name, bufferSize, parallelNum, RateLimiter.create(rateLimit), new AtomicReference<>(), processor);
    }

    public MultiActionEngine(
            String name,
            int bufferSize,
            int parallelNum,
            int rateLimit,
            AtomicReference<Exception> exception,
            EventHandler.Processor processor) {
        // Same, but failures go to the supplied reference, so engines sharing it fail together.
        this(name, bufferSize, parallelNum, RateLimiter.create(rateLimit), exception, processor);
    }

    public RateLimiter getRateLimiter() {
        return rateLimiter;
    }

    /**
     * True when any holder of the shared reference has recorded an exception, not only this
     * engine's handlers.
     */
    public boolean fail() {
        return exception.get() != null;
    }
    public boolean notFail() {
        return exception.get() == null;
    }
    /**
     * Shutdown compares this total against receivedNum, so each finished event must call this
     * once.
     */
    public void increHandledNum() {
        handledNum.incrementAndGet();
    }

    public boolean getBeginShutdown(){
        return beginShutdown;
    }

    /**
     * Builds daemon threads named name-multi-action-engine-N, a multi-producer ring because
     * several threads may call sendData, and a blocking wait strategy for idle workers.
     */
    private void initDisruptor() {
        Disruptor<Event> disruptor = null;
        try {
            ThreadFactoryBuilder builder = new ThreadFactoryBuilder(name + "-multi-action-engine-%d");
            ThreadFactory threadFactory = builder
                    .setDaemon(true)
                    .build();
            threadFactoryBuilder = builder;
            disruptor = new Disruptor<>(
                    Event::new,
                    bufferSize,
                    threadFactory,
                    ProducerType.MULTI,
                    new BlockingWaitStrategy());
            // A worker pool hands each event to just one handler, so parallelNum is the number of
            // events processed at once.
            EventHandler[] eventHandlers = new EventHandler[parallelNum];
            for (int i = 0; i < parallelNum; i++) {
                eventHandlers[i] = new EventHandler(this, processor);
            }
            disruptor.handleEventsWithWorkerPool(eventHandlers);
            disruptor.start();
            RingBuffer<Event> ringBuffer = disruptor.getRingBuffer();
            producer = new EventProducer(ringBuffer);
            this.disruptor = disruptor;
        } catch (RuntimeException e) {
            try {
                if (disruptor != null) {
                    disruptor.shutdown(2, TimeUnit.SECONDS);
                }
            } catch (Exception e2){
                // If that cleanup also fails, the chain is new exception, then cleanup failure,
                // then original failure.
                RuntimeException re = new RuntimeException("Shutdown disruptor fail when init disruptor fail");
                e2.initCause(e);
                re.initCause(e2);
                throw re;
            }
            throw e;
        }
    }

    // 接收数据，让数据缓存
    public boolean sendData(Map<String, Object> data) {
        // Counting happens before the failure check, so a rejected call still raises receivedNum;
        // the false return lets producers stop, as CommitAction's forwarding loop does.
        receivedNum.incrementAndGet();
        if (notFail()) {
            producer.onData(data);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Attaches the recorded job failure, if any, as the cause so thrown errors show the root
     * problem.
     */
    private void initCause(Exception e) {
        Exception ce = exception.get();
        if (ce != null) {
            e.initCause(ce);
        }
    }

    private void throwException(String message) {
        RuntimeException ex = new RuntimeException(message);
        initCause(ex);
        throw ex;
    }

    // 在发送数据完成，shutdown任务
    // 等待所有数据处理完成
    // 这里出现异常，不会进行重试
    // 重复shutdown会抛出异常
    @Override
    public void shutdown() {
        // disruptor.shutdown blocks until every published event is consumed or timeoutConf
        // elapses, for example 10 minutes with the default.
        LOG.debug("Multi action engine shutdown {}", name);
        if (!beginShutdown) {
            LOG.debug("Multi action engine name {} shutdown {}", name, beginShutdown);
            beginShutdown = true;
            Exception shutdownException = null;

            try {
                if (disruptor != null) {
                    disruptor.shutdown(timeoutConf.getLeft(), timeoutConf.getRight());
                }

            } catch (Exception e) {
                // On timeout or error the engine halts the disruptor, interrupts the recorded
                // worker threads and sleeps one second to let them exit; a failure during this
                // replaces the reported exception but keeps the first as its cause.
                LOG.error("Shutdown exception", e);
                initCause(e);
                shutdownException = e;
                try {
                    //强制关闭办法
                    if (disruptor != null) {
                        LOG.error("Shutdown disruptor fail, halt disruptor");
                        disruptor.halt();
                    }

                    if (threadFactoryBuilder != null) {
                        for (Thread t : threadFactoryBuilder.getRecords().values()) {
                            LOG.error("Shutdown thread manually {}", t.getName());
                            t.interrupt();
                        }
                    }
                    Thread.sleep(1000);
                } catch (Exception e2) {
                    LOG.error("Shutdown exception", e2);
                    e2.initCause(e);
                    shutdownException = e2;
                }
            }

            // 检查接收与处理的数据数量是否一致
            int recvNum = receivedNum.get();
            // The counts are read after the workers have stopped; for example 5 received and 4
            // handled fails the job even with no recorded exception.
            int handleNum = handledNum.get();
            String info = " recvnum " + recvNum + " handlenum " + handleNum;

            // A shutdown failure is reported first, through Utils.rethrowRuntimeEx, with both
            // counts in the message.
            if (shutdownException != null) {
                LOG.error("Multi action engine shutdown fail {}", info, shutdownException);
                Utils.rethrowRuntimeEx(shutdownException, "Multi action engine shutdown fail," + info);
            }

            // A job failure is raised even after a clean stop; the recorded exception becomes the
            // cause.
            if (fail() || recvNum != handleNum) {
                throwException("Multi action engine job fail," + info);
            }
        } else {
            // A repeated call throws, carrying any recorded job failure as its cause.
            LOG.error("Multi action engine shutdown again");
            throwException("Multi action engine shutdown again");
        }
    }
}
