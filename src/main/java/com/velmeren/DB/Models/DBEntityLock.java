/*
 * Records which device holds a lock on an entity, keyed by the entity's mobile id, with the device
 * name and creation time. All lock lookups go through two static caches shared by every thread: a
 * list of non-deleted locks and a LongSparseArray built from that list. A mutex and a generation
 * counter guard both caches, so a database load that overlaps a reset is thrown away and retried.
 * Saving a lock clears both caches and then broadcasts a data-change event on the main thread.
 */
package com.velmeren.DB.Models;

import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;

import java.sql.Date;
import java.util.List;
import java.util.Locale;

@Table(name = "DBEntityLock", id = "_id")
public class DBEntityLock extends SyncableEntity {
    /**
     * Operation codes are added to an entity's mobile id by mobileIdForOperation.
     */
    public static final int OPERATION_MODIFY = 0;
    public static final int OPERATION_REFUND = 1;

    @Column(index = true)
    public Long entityMid;

    @Column
    public String deviceName;

    @Column
    public Date creationDate;

    /**
     * sEntityLocks and sLocksMapCache are cleared together by resetCache. sCacheGeneration counts
     * resets, which lets a reader tell whether a reset happened during its load.
     */
    private static List<DBEntityLock> sEntityLocks;
    private static final Object sCacheMutex = new Object();
    private static LongSparseArray<DBEntityLock> sLocksMapCache;
    private static int sCacheGeneration;

    // Reloads until a non-reset cache is observed under the mutex
    public static List<DBEntityLock> getEntityLocks() {
        // The generation is read before the query, and the query runs outside the mutex. If a
        // reset happens before publishing, the loaded list is dropped and the loop queries again.
        while (true) {
            int generation;
            synchronized (sCacheMutex) {
                generation = sCacheGeneration;
            }
            List<DBEntityLock> loaded = null;
            if (sEntityLocks == null) {
                loaded = new Select().from(DBEntityLock.class).where("isDeleted = 0").execute();
            }
            synchronized (sCacheMutex) {
                if (loaded != null && generation == sCacheGeneration) {
                    sEntityLocks = loaded;
                }
                if (sEntityLocks != null) {
                    return sEntityLocks;
                }
            }
        }
    }

    private static void resetCache() {
        synchronized (sCacheMutex) {
            sEntityLocks = null;
            sLocksMapCache = null;
            sCacheGeneration++;
        }
    }

    /**
     * The map is built only from the list that is still cached. If the cache was reset or replaced
     * after getEntityLocks returned, the loop fetches again. For a repeated entityMid,
     * LongSparseArray keeps the last lock appended.
     */
    public static LongSparseArray<DBEntityLock> getLocksMapCache() {
        while (true) {
            List<DBEntityLock> entityLocks = getEntityLocks();
            synchronized (sCacheMutex) {
                if (sLocksMapCache == null && entityLocks == sEntityLocks) {
                    sLocksMapCache = new LongSparseArray<>();
                    for (DBEntityLock entityLock : entityLocks) {
                        sLocksMapCache.append(entityLock.getEntityMid(), entityLock);
                    }
                }
                if (sLocksMapCache != null) {
                    return sLocksMapCache;
                }
            }
        }
    }

    public Long getEntityMid() {
        return entityMid;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Ownership is a substring test: the stored device name must contain either the current device
     * id or the older hardware id.
     */
    public boolean isOwnedByThisDevice() {
        String oldHardwareId = ICDevice.getOldHardwareId();
        String deviceId = ICDevice.getDeviceId();
        String deviceName = getDeviceName();
        return deviceName.contains(deviceId) || deviceName.contains(oldHardwareId);
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public DBEntityLock() {
    }

    /**
     * The creation date is set to the current time when the lock is built.
     */
    public DBEntityLock(Long entityMid, String deviceName) {
        this.entityMid = entityMid;
        this.deviceName = deviceName;
        this.creationDate = DateUtil.sqlNow();
    }

    public static boolean isEntityLocked(Long entityMid) {
        return getLockInfoForEntity(entityMid) != null;
    }

    /**
     * With entityMid 500 and OPERATION_REFUND the result is 501, and with OPERATION_MODIFY it is
     * 500. A null entityMid gives 0.
     */
    public static long mobileIdForOperation(Long entityMid, int operationCode) {
        return entityMid == null ? 0L : entityMid + operationCode;
    }

    /**
     * A null id returns null without touching the cache. Any other id may trigger a database load
     * through getLocksMapCache.
     */
    public static DBEntityLock getLockInfoForEntity(Long entityMid) {
        if (entityMid == null) {
            return null;
        }
        return getLocksMapCache().get(entityMid);
    }

    @Override
    public boolean saveWithoutRelations() {
        boolean saved = super.saveWithoutRelations();
        // The cache is cleared even when the save fails, so the next read reloads from the
        // database either way.
        resetCache();
        if (!saved) {
            return false;
        }

        // The broadcast is posted to the main looper, so listeners receive it on the UI thread
        // whichever thread saved the lock.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                IntentBuilder.dataDidChange(DBEntityLock.class).broadcast();
            }
        });
        return true;
    }

    @Override
    public String toString() {
        // For example, entity 42 locked by "tablet-1" appends ":ent:42:on:tablet-1" to the base
        // string.
        return String.format(Locale.US, "%s:ent:%d:on:%s", super.toString(), entityMid, deviceName);
    }
}
