/*
 * Thread-safe in-memory cache in which each key has its own lifetime in seconds; expiry is checked
 * lazily in get, which also drops expired entries and stray timestamps. All three maps share the
 * same keys.
 */
package com.cydaren.mall.util;

import java.util.HashMap;

/**
 * 带过期时间的缓存 (线程安全)
 * 
 */
public class ExpiredMemCache<T> {
    private HashMap<String, T> mCache; //缓存
    private HashMap<String, Long> mTimeSavedHolder; //存放key的插入时间
    private HashMap<String, Integer> mTimeExpireHolder; //存放key的过期时间
    private static final String TAG = "CYDAREN_EXPIRED_MEM";
    
    public ExpiredMemCache() {
        mCache = new HashMap<String, T>();
        mTimeSavedHolder = new HashMap<String, Long>();
        mTimeExpireHolder = new HashMap<String, Integer>();
    }
    
    /**
     * expiredTime is in seconds; putting an existing key replaces its value and restarts its
     * clock.
     */
    public synchronized void put(String key, T value, int expiredTime)
    {
        mCache.put(key, value);
        mTimeSavedHolder.put(key, System.currentTimeMillis());
        mTimeExpireHolder.put(key, expiredTime);
    }

    public synchronized T get(String key) {
        T value = mCache.get(key);
        if (value != null) {
            long saveTime = mTimeSavedHolder.get(key);
            long curTime = System.currentTimeMillis();
            // Integer division truncates, so with expiredTime 60 an entry saved 60.9 s ago gives
            // diff 60 and is still returned; at 61 s it is removed and null is returned.
            long diff =  (curTime - saveTime) / 1000; //做单位转换
            int expireDuration = mTimeExpireHolder.get(key); //过期时长
            CLog.v(TAG, "diff:"+diff+" expire:"+expireDuration);
            if (diff > expireDuration) {
                value = null;
                mCache.remove(key);
                mTimeSavedHolder.remove(key);
                mTimeExpireHolder.remove(key);
            }
        } else {
            //缓存命中失败，从mTimerSavedHolder和mTime中删除（不然会造成内存泄漏）
            mTimeSavedHolder.remove(key);
            mTimeExpireHolder.remove(key);
        }
        
        return value;
    }
}
