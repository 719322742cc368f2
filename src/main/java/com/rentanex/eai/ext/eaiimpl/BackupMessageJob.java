/*
 * Scheduled Quartz job that archives received messages and then sent messages through the backup
 * DAO. It passes the safe-hour interval to both calls and logs the start time, the end time and
 * the elapsed seconds.
 */
package com.rentanex.eai.ext.eaiimpl;

import com.rentanex.eai.ext.data.BackupDao;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * 内部支持归档的任务
 */
public class BackupMessageJob extends QuartzJobBean {
    private static Logger logger = Logger.getLogger(BackupMessageJob.class);
    // 备份Dao
    private BackupDao backupDao = null;

    // 安全时间,用于删除备份以及转移处理失败记录时的 安全间隔
    private int safeHours = 1;

    /**
     * Shared by every run; the S field prints milliseconds, so the start and end stamps of a short
     * backup can be told apart.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");

    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

        Date before = null;
        Date after = null;

        try {
            before = new Date();
            logger.info("backuping message is begun...timestamp(before):" + dateFormat.format(before));
            backupDao.backupReceiveMessage(safeHours);
            backupDao.backupSendMessage(safeHours);
            after = new Date();
            logger.info("backuping message is end...timestamp(after):" + dateFormat.format(after));

        } catch (Throwable th) {
            // Any failure is only printed, and a failure in the receive backup also skips the send
            // backup; after stays null, so no elapsed time is logged.
            th.printStackTrace();
        } finally {
            if (before != null && after != null) {
                // Whole seconds by integer division, e.g. 2500 ms gives 2.
                long difference = (after.getTime() - before.getTime()) / 1000;
                logger.info("time for backuping message is " + difference + "(s)");
            }

        }

    }

    public BackupDao getBackupDao() {
        return backupDao;
    }

    public void setBackupDao(BackupDao backupDao) {
        this.backupDao = backupDao;
    }

    public int getSafeHours() {
        return safeHours;
    }

    public void setSafeHours(int safeHours) {
        this.safeHours = safeHours;
    }

}
