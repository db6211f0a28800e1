/*
 * Looks up a static no-argument isTerminate method by class name once, at class load, and lets
 * callers poll it through checkRepairTerminate. If the class or method is absent, the lookup
 * failure is logged, the Method stays null and every check reports false.
 */
package com.ksyun.kmr.hadoop.fs.ks3;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepairMetaStopHelper {

    private static Logger LOG ;

    private static Method isTerminate;

    static {
        try{
            LOG = LoggerFactory.getLogger(RepairMetaStopHelper.class);
            Class<?> repairMetaTaskManager =  Class.forName("alluxio.master.meta.repair.RepairMetaTaskManager");
            isTerminate = repairMetaTaskManager.getMethod("isTerminate");
            LOG.info("isTerminate method init success ! ");
        }catch (Exception e){
            LOG.info("isTerminate method init failed :  " + e.getMessage());
        }
    }

    public static boolean checkRepairTerminate(){
        try {
            if(isTerminate == null){
                return false;
            }
            // The null receiver fits only a static method; a thrown exception, a null result or a
            // non-Boolean result all land in the catch below and yield false.
            Object res = isTerminate.invoke(null);
            return (Boolean)res;
        }catch (Exception e){
            LOG.error("isTerminate.invoke err : " , e);
            return false;
        }
    }
}
