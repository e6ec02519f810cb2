/*
 * Runs bulk writes and searches through an ElasticsearchClient that Spring injects, and turns
 * search hits into an org.json JSONArray. insert and delete both send a list of bulk operations
 * built by the caller, with a default index. insert rethrows I/O failures, while delete only logs
 * them. search runs a ready SearchRequest, such as one from ESConditionFactory.result(), and
 * formats the response with formatResult. If search hits an I/O failure, it logs it and returns an
 * empty array.
 */
package com.af.v4.system.common.elasticsearch.utils;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch.core.BulkResponse;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.bulk.BulkOperation;
import co.elastic.clients.elasticsearch.core.search.Hit;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @Description: ES执行工具类。查询语句的拼装详见类 {@link com.af.v4.system.common.elasticsearch.common.ESConditionFactory ESConditionFactory}
 */
@Component
public class AFElasticSearchDocUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(AFElasticSearchDocUtils.class);

    private final ElasticsearchClient client;

    public AFElasticSearchDocUtils(ElasticsearchClient client) {
        this.client = client;
    }

    /**
     * @Description: 插入方法
     * @Param: [indexName, data]
     * @return: void
     */
    public void insert(String indexName, List<BulkOperation> data) {
        BulkResponse response;
        try {
            // The index given here is the default for operations that name none. The logged took
            // time is in milliseconds.
            response = client.bulk(b->b.index(indexName).operations(data));
        } catch (IOException e) {
            // The IOException is wrapped as unchecked, so callers need no throws clause, but the
            // failed write still ends the call.
            throw new RuntimeException(e);
        }
        LOGGER.info("存储[{}]条数据成功！共耗时：{}ms", data.size(), response.took());
    }

    /**
     * @Description: 处理检索结果
     * @Param: [response]
     * @return: org.json.JSONArray
     */
    private JSONArray formatResult(SearchResponse<Object> response) {
        // Each hit becomes one object holding its id, its source fields and a highlight array.
        JSONArray result = new JSONArray();
        List<Hit<Object>> hits = response.hits().hits();

        for (Hit<Object> hit : hits) {
            String id = hit.id();
            Map source = (Map) hit.source();
            //高亮
            Map<String, List<String>> highlight = hit.highlight();

            JSONObject temp = new JSONObject();
            JSONArray highlightArr = new JSONArray();

            assert source != null;
            // The id is written first, so a source field named id replaces the document id in the
            // output.
            temp.put("id", id);
            for (Object key : source.keySet()) {
                Object value = source.get(key);
                // Integer values stay numeric. Every other value, including Long, Double, nested
                // maps and lists, is stored as its toString() text, and null becomes
                // JSONObject.NULL.
                if(value instanceof Integer){
                    temp.put(key.toString(), value);
                } else {
                    temp.put(key.toString(), value == null ? JSONObject.NULL : value.toString());
                }
            }
            // Fragments from all highlighted fields go into one flat array in map order, without
            // their field names.
            if(highlight.size() > 0){
                for(String field : highlight.keySet()){
                    //拿值
                    List<String> fragments = highlight.get(field);
                    for(String fragment : fragments){
                        highlightArr.put(fragment);
                    }
                }
            }
            temp.put("highlight", highlightArr);
            result.put(temp);
        }
        return result;
    }

    /**
     * @Description: 批量删除方法
     * @Param: [indexName, ids]
     * @return: void
     */
    public void delete(String indexName, List<BulkOperation> ids) {
        try {
            BulkResponse response = client.bulk(b -> b.index(indexName).operations(ids));
            // An IOException is logged and not rethrown, so the method returns normally whether or
            // not the delete succeeded.
            LOGGER.info("已完成删除，用时：{}ms", response.took());
        } catch (IOException e) {
            LOGGER.error(e.toString());
        }
    }

    /**
     * @Description: 执行检索
     * @Param: [request]
     * @return: org.json.JSONArray
     */
    public JSONArray search(SearchRequest request) {
        try {
            // Sources are requested as Object, and formatResult casts each one to Map.
            SearchResponse<Object> response = client.search(request, Object.class);
            return formatResult(response);
        } catch (IOException e) {
            LOGGER.error("查询失败！");
            LOGGER.error(e.toString());
        }
        // Reached only after an IOException, and it returns an empty array rather than null.
        return new JSONArray();
    }
}
