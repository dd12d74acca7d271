package com.mellario.moposns.api;

public interface IDataPointSupport {
    /**
     * <pre>
     * append:增加一个数据点
     *
     * 参数:
     * @param object
     * @return void
     * @exception
     */
    void append(Object object);

    /**
     * <pre>
     * appendErrorData:增加一个错误数据
     *
     * 参数:
     * @param object
     * @return void
     * @exception
     */
    void appendErrorData(Object object);

    /**
     * <pre>
     * destroy:销毁数据采集模块
     *
     * 参数:
     * @return void
     * @exception
     */
    void destroy();
}
