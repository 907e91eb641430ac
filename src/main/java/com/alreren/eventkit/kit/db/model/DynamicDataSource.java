/*
 * Holds one SuDataSource per su and routes each connection request. determineDataSource reads su
 * and topic id from the HandlerContext, finds the su's entry, and asks it for the topic's pool or
 * its default. A missing entry or pool raises ServiceException instead of returning null.
 */
package com.alreren.eventkit.kit.db.model;

import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.contexts.HandlerContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * 动态数据源。
 *
 * @description: 动态数据源
 * @comment 用于动态数据源的初始化和维护
 */
public class DynamicDataSource extends AbstractDataSource {


    /**
     * su - 数据源
     */
    private final Map<String,SuDataSource> suDataSourceMap = new ConcurrentHashMap<>();


    /**
     * 动态选择数据源
     * @return 对应su的数据源
     */
    @Override
    protected DataSource determineDataSource() {
        //从上下文获取
        HandlerContext context = HandlerContext.getContext();
        String su = context.getSu();
        String topicId = context.getTopicAttributes().get("id");
        return getDataSource(su, topicId);

    }

    /**
     * 获取主题对应的数据源
     */
    public DataSource getDataSource(String su, String topicId) {
        // A null su throws NullPointerException, since ConcurrentHashMap rejects null keys.
        SuDataSource suDataSource = suDataSourceMap.get(su);
        if (suDataSource == null) {
            throw new ServiceException("SY99999999","Cannot found the DB connection pool[su=%s]",su);
        } else {
            DataSource dataSource = suDataSource.getDataSource(topicId);
           if (dataSource == null) {
               throw new ServiceException("SY99999999","No suitable DB connection pool[su=%s,topic id=%s]",su, topicId);
           }
          return dataSource;
        }
    }

    /**
     * 获取su对应的数据源
     */
    public SuDataSource getSuDataSource(String su){
        return suDataSourceMap.get(su);
    }


    /**
     * 添加数据源
     */
    public synchronized void addDataSource(String su, SuDataSource suDataSource) {
        // Replaces any entry already held for su; lookups do not take this lock and see either the
        // old or the new entry.
        suDataSourceMap.put(su, suDataSource);
    }

    /**
     * 移除数据源
     */
    public synchronized SuDataSource removeDataSource(String su) {
       // Returns the removed entry, or null when su had none.
       return suDataSourceMap.remove(su);
    }

}
