/*
 * Static helpers used around the KS3 connector. They wrap streams for AES encryption and
 * decryption under a key drawn from a text seed. They turn off compressed responses on a request,
 * turn exceptions into text or unchecked throws, and log how long a task takes. They also build an
 * AuthorizationProvider by reflection, trying a fixed series of constructors and then a static
 * factory.
 */
package com.ksyun.kmr.hadoop.fs.ks3;

import com.ksyun.kmr.hadoop.fs.ks3.auth.AuthorizationProvider;
import com.ksyun.ks3.http.WebServiceRequestConfig;
import com.ksyun.ks3.service.request.Ks3WebServiceRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import valvavel.org.apache.commons.lang3.StringUtils;

public class Utils {

    private static final Logger LOG = LoggerFactory.getLogger(Utils.class);

    /**
     * Data written through the result is encrypted; it can only be read back by
     * getCipherInputStream with the same seed and key size, because both sides rebuild the key
     * from them.
     */
    public static OutputStream getCipherOutputStream(OutputStream out, String keySeed, int keySize)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        Key keySpec = getKey(keySeed, keySize);
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        return new CipherOutputStream(out, cipher);
    }

    /**
     * Decrypting counterpart of getCipherOutputStream; a different seed or size yields garbage or
     * a padding error when reading.
     */
    public static InputStream getCipherInputStream(InputStream in, String keySeed, int keySize)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        Key keySpec = getKey(keySeed, keySize);
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        return new CipherInputStream(in, cipher);
    }

    /**
     * Rejects a null or blank seed. The seed's bytes feed a SHA1PRNG that KeyGenerator draws
     * keySize bits from (for example 128). Encryption and decryption only agree if this returns
     * the same key for the same seed and size. getBytes uses the JVM default charset, so a
     * non-ASCII seed can give another key on a JVM with a different default.
     */
    public static Key getKey(String keySeed, int keySize) throws NoSuchAlgorithmException, InvalidKeyException {
        if (StringUtils.isBlank(keySeed)) {
            throw new InvalidKeyException("invalid encrypt key seed");
        }
        KeyGenerator keygen = KeyGenerator.getInstance("AES");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.setSeed(keySeed.getBytes());
        keygen.init(keySize, random);

        SecretKey original_key = keygen.generateKey();

        byte[] raw = original_key.getEncoded();
        return new SecretKeySpec(raw, "AES");
    }

    /**
     * Installs a header map holding only Accept-Encoding: none. It replaces any extended headers
     * already on the request's config and creates a config when the request had none.
     */
    public static void noUseGzip(Ks3WebServiceRequest r) {
        WebServiceRequestConfig config = r.getRequestConfig();
        if (config == null)
            config = new WebServiceRequestConfig();
        Map<String, String> heads = new HashMap<String, String>();
        heads.put("Accept-Encoding", "none");
        config.setExtendHeaders(heads);
        r.setRequestConfig(config);
    }

    /**
     * Wraps the given exception in a RuntimeException with the supplied message and throws it.
     *
     * @param exception
     *            The exception to wrap.
     * @param message
     *            The message accompanying the exception.
     */
    public static RuntimeException rethrowRuntimeEx(Exception exception, String message) {
        // Never returns; the RuntimeException return type lets callers write "throw
        // rethrowRuntimeEx(...)" so the compiler sees the branch end.
        throw new RuntimeException(message, exception);
    }

    /**
     * Returns the full printed stack trace, causes included, as one string.
     */
    public static String getStackFromException(Exception e) {
        StringWriter sw = null;
        PrintWriter pw = null;
        try {
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            return sw.toString();
        } finally {
            // Only the PrintWriter needs closing; closing it also closes the StringWriter, which
            // holds no resource.
            pw.close();
        }
    }

    /**
     * Logs the message with the elapsed time in microseconds and returns the task's result through
     * an unchecked cast, so a wrong T fails only where the caller uses the value. If the task
     * throws, the exception propagates and nothing is logged.
     */
    public static <T> T recordCostTime(Logger log, String message, RecordRunnable runnable) throws Exception {
        StopWatch sw = new StopWatch().start();
        T result = (T) runnable.run();
        long costTime = sw.now(TimeUnit.MICROSECONDS);
        log.info(message + " cost " + costTime);
        return result;
    }

    /**
     * Same timing and logging for a task with no result.
     */
    public static void recordCostTime(Logger log, String message, Runnable runnable) {
        StopWatch sw = new StopWatch().start();
        runnable.run();
        long costTime = sw.now(TimeUnit.MICROSECONDS);
        log.info(message + " cost " + costTime);
    }

    /**
     * 根据配置创建Credential Provider
     * @param uri 访问的URI
     * @param conf 配置
     * @param rangerClient 访问ranger服务的客户端
     * @param credClass Credential Provider 类
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static AuthorizationProvider createCredentialProvider(URI uri, Configuration conf, RangerCredentialsClient rangerClient, Class<?> credClass) throws IOException {
        // Checked first so every cast of a created instance below is to a type the class really
        // implements.
        if ( !AuthorizationProvider.class.isAssignableFrom(credClass) ) {
            throw new IllegalArgumentException("class " + credClass + " is not credential provider");
        }
        if ( Modifier.isAbstract(credClass.getModifiers()) ) {
            throw new IllegalArgumentException("class " + credClass + " is abstract and therefore cannot be created");
        }
        LOG.debug("Credential Provider class: " + credClass.getName());
        // The first match wins, in the order shown by the inline comments.
        // Ks3AuthorizationProvider, which declares only (URI, Configuration), is built by the
        // third step. RangerAuthorizationProvider, with (URI, Configuration,
        // RangerCredentialsClient), is built by the fourth. A class that also had a public no-arg
        // constructor would always get that one instead.
        try{
            // new credClass()
            Constructor cons = getConstructor(credClass);
            if ( cons != null ) {
                return (AuthorizationProvider)cons.newInstance();
            }
            // new credClass(Configuration)
            cons = getConstructor(credClass, Configuration.class);
            if ( null != cons ) {
                return (AuthorizationProvider)cons.newInstance(conf);
            }
            // new credClass(URI, Configuration)
            cons = getConstructor(credClass, URI.class, Configuration.class);
            if ( null != cons ) {
                return (AuthorizationProvider)cons.newInstance(uri, conf);
            }


            // new credClass(URI, Configuration, RangerCredentialsClient)
            cons = getConstructor(credClass, URI.class, Configuration.class, RangerCredentialsClient.class);
            if ( null != cons ) {
                LOG.info("success get constructor of ranger provider");
                return (AuthorizationProvider)cons.newInstance(uri, conf, rangerClient);
            }

            // credClass.getInstance()
            Method factory = getFactoryMethod(credClass, AuthorizationProvider.class, "getInstance");
            // Reached only when none of the four public constructors exists; the factory must be
            // public, static, take no arguments and return a provider type.
            if ( null == factory ) {
                throw new IllegalArgumentException("Not supported constructor or factory method found");
            }
            return (AuthorizationProvider)factory.invoke(null);
        }  catch (IllegalAccessException | InstantiationException e) {
            throw new IOException( credClass.getName() + " instantiation exception: " + e, e );
        } catch (InvocationTargetException e) {
            // The provider's own failure is unwrapped so the IOException names the real cause; the
            // wrapper is used if there is none.
            Throwable targetException = e.getTargetException();
            if ( targetException == null ) {
                targetException = e;
            }
            throw new IOException( credClass.getName() + " instantiation exception: " + targetException, targetException);
        }
    }

    /**
     * Only constructors declared on the class itself count. A non-public match is reported as
     * absent, the same as a missing one, so the caller moves on to the next shape instead of
     * failing with an access error.
     */
    private static Constructor<?> getConstructor(Class<?> cl, Class<?>... args) {
        try {
            Constructor constructor = cl.getDeclaredConstructor(args);
            return Modifier.isPublic(constructor.getModifiers()) ? constructor : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
    /**
     * Looks only for a no-argument method declared on the class itself.
     */
    private static Method getFactoryMethod(Class<?> cl, Class<?> returnType, String methodName) {
        try {
            Method m = cl.getDeclaredMethod(methodName);
            if (Modifier.isPublic(m.getModifiers()) && Modifier.isStatic(m.getModifiers()) &&
                    returnType.isAssignableFrom(m.getReturnType())) {
                return m;
            } else {
                return null;
            }
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Like Runnable, but returns a value and may throw checked exceptions, for the generic
     * recordCostTime.
     */
    public static interface RecordRunnable{
        public Object run() throws Exception;
    }
}
