package com.mellario.appstore.timebomb;

public interface ITimeBomb {
    /** 安放定时器任务 ,返回执行类ID 
     * @throws RuntimeException */
    public int putInto(TimeBombEntry entry);
    /** 清除任务  */
    public boolean dismantle(Integer id);
    /** 清除所有任务  */
    public void dismantle();    
    /** 重新安放任务  */
    public int reputInto(Integer id,TimeBombEntry entry);

}
