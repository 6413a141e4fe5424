package com.tutk.kalay;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolProxy {
    //线程池对象
    private ThreadPoolExecutor executor;

    private int corePoolSize;//核心线程数
    private int maximumPoolSize;//最大线程数
    private int keepAliveTime;//最大线程存活时间

    /***
     * 有参构造,用来初始化以上的几个参数
     * @param corePoolSize 核心线程数
     * @param maximumPoolSize  最大线程数
     * @param keepAliveTime  最大线程存活时间
     */
    public  ThreadPoolProxy(int corePoolSize, int maximumPoolSize, int keepAliveTime) {
        this.corePoolSize = corePoolSize;
        this.maximumPoolSize = maximumPoolSize;
        this.keepAliveTime = keepAliveTime;
    }

    /***
     * 初始化线程池,只创建一次
     */
    public void initTreadPoolExecutor(){
        // A pool shut down by removeAl is replaced on the next call, so submit, execute and remove
        // keep working.
        if (executor == null || executor.isShutdown() || executor.isTerminated()){
            // The lock is the class object, shared by every instance.
            synchronized (ThreadPoolProxy.class){
                //双重检查锁定,提高性能
                if (executor == null || executor.isShutdown() || executor.isTerminated()){
                    // keepAliveTime is taken as milliseconds.
                    TimeUnit unit = TimeUnit.MILLISECONDS;//生存时间的单位
                    BlockingQueue<Runnable> workQuene = new LinkedBlockingDeque<Runnable>();//任务队列
                    RejectedExecutionHandler handler = new ThreadPoolExecutor.DiscardPolicy();//丢失任务,并且不抛出异常
                    // With an unbounded LinkedBlockingDeque the queue never fills, so the pool
                    // never grows past corePoolSize and maximumPoolSize has no effect;
                    // DiscardPolicy only drops tasks arriving after shutdown.
                    executor = new ThreadPoolExecutor(corePoolSize,
                            maximumPoolSize, keepAliveTime, unit, workQuene, handler);
                }
            }
        }
    }

    /***
     *
     * @param task 开启任务
     */
    public Future<?> submit(Runnable task){
        initTreadPoolExecutor();//初始化
        return executor.submit(task);
    }

    /***
     *
     * @param task 执行任务
     */
    public void execute(Runnable task){
        initTreadPoolExecutor();
        executor.execute(task);
    }
    /***
     *
     * @param task 移除任务
     */
    public void remove(Runnable task){
        initTreadPoolExecutor();
        executor.remove(task);
    }
    public void removeAl(){
        // Interrupts running tasks and drops queued ones.
        executor.shutdownNow();
    }
    public void shutdown(){
        // Lets the tasks already given finish, then ends the threads; a later submit makes a new pool.
        if (executor != null)
            executor.shutdown();
    }
}
