/*
 * Builds an Elasticsearch SearchRequest by writing the JSON of a bool query by hand and sending it
 * as a Base64 wrapper query. The constructor opens the outer object and the bool object in
 * queryCondition. Each condition method adds one clause to the should, must or must_not buffer,
 * and each buffer is created on first use. Sorting, paging and highlighting go straight to the
 * client's request builder or to the highlight map. result() closes the three arrays, joins them
 * with commas, closes both objects and builds the request, so it comes last and only once.
 */
package com.af.v4.system.common.elasticsearch.common;

import co.elastic.clients.elasticsearch._types.SortOrder;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.search.HighlightField;
import org.json.JSONException;
import org.json.JSONTokener;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * @Description: ES查询条件工厂类。配合主类 {@link com.af.v4.system.common.elasticsearch.utils.AFElasticSearchDocUtils AFElasticSearchDocUtils} 使用
 */
public class ESConditionFactory {

    /**
     * Holds the sort keys, paging, index, highlight settings and the wrapper query, and is built
     * only in result().
     */
    private final SearchRequest.Builder builder = new SearchRequest.Builder();
    /**
     * Maps each field name to its highlight settings. result() passes it to the request even when
     * it is empty.
     */
    private final Map<String, HighlightField> highlightFieldMap = new HashMap<>();
    /**
     * Holds the whole query JSON. It starts as {"bool": { in the constructor, and result() adds
     * the section arrays and two closing braces to it.
     */
    private final StringBuffer queryCondition = new StringBuffer();
    private final String index;
    /**
     * Each of these three buffers stays null until its first clause, which lets result() leave out
     * any section that has no clauses.
     */
    private StringBuffer shouldCondition = null;
    private StringBuffer mustCondition = null;
    private StringBuffer mustNotCondition = null;
    /**
     * result() writes this value only when it is above zero.
     */
    private int minimumShouldMatch = 0;

    /**
     * @param index               索引名
     */
    public ESConditionFactory(String index) {
        queryCondition.append("{");
        queryCondition.append("\"bool\": {");
        this.index = index;
    }

    /**
     * 转义JSON字符串值中的反斜杠和双引号
     */
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
        // quote is not doubled again: a"b\ becomes a\"b\\. A null input comes back as null, and
        // StringBuffer appends it as the text null.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * 将范围值转换为JSON值：数字原样输出，其余作为字符串输出
     */
    private static String jsonValue(String value) {
        if (value == null) {
            return "null";
        }
        // Any value that BigDecimal accepts after trimming, such as " 10 " or "3.5e2", is written
        // bare and trimmed as a JSON number.
        String trimmed = value.trim();
        try {
            new BigDecimal(trimmed);
            return trimmed;
        } catch (NumberFormatException ignored) {
        }
        // Other values are quoted untrimmed, so " abc " keeps its spaces. A value already wrapped
        // in double quotes, such as "\"abc\"", is decoded to abc first so it is not quoted twice.
        // If the tokener fails or does not yield a string, the raw text is quoted.
        String text = value;
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            try {
                Object parsed = new JSONTokener(trimmed).nextValue();
                if (parsed instanceof String) {
                    text = (String) parsed;
                }
            } catch (JSONException ignored) {
            }
        }
        return "\"" + escapeJson(text) + "\"";
    }

    /**
     * shouldSB逻辑处理
     *
     * @return StringBuffer，规则参数的一个数组
     */
    private StringBuffer getShouldCondition() {
        // The first call opens the array, and every later call adds a comma first. Each caller
        // then appends exactly one clause, so two should calls give "should": [{...},{...} until
        // getShouldResult adds the closing bracket.
        if (shouldCondition == null) {
            shouldCondition = new StringBuffer();
            shouldCondition.append("\"should\": [");
        } else {
            shouldCondition.append(",");
        }
        return shouldCondition;
    }

    /**
     * mustSB逻辑处理
     *
     * @return StringBuffer
     */
    private StringBuffer getMustCondition() {
        if (mustCondition == null) {
            mustCondition = new StringBuffer();
            mustCondition.append("\"must\": [");
        } else {
            mustCondition.append(",");
        }
        return mustCondition;
    }

    /**
     * mustNotSB逻辑处理
     *
     * @return StringBuffer
     */
    private StringBuffer getMustNotCondition() {
        if (mustNotCondition == null) {
            mustNotCondition = new StringBuffer();
            mustNotCondition.append("\"must_not\": [");
        } else {
            mustNotCondition.append(",");
        }
        return mustNotCondition;
    }

    /**
     * shouldSB处理与返回
     *
     * @return String
     */
    private String getShouldResult() {
        // An empty string tells result() that the section is absent. Otherwise the array is closed
        // here, so this may run only once per factory.
        if (shouldCondition == null) {
            return "";
        }
        shouldCondition.append("]");
        return shouldCondition.toString();
    }

    /**
     * mustSB处理与返回
     *
     * @return 处理串
     */
    private String getMustResult() {
        if (mustCondition == null) {
            return "";
        }
        mustCondition.append("]");
        return mustCondition.toString();
    }

    /**
     * mustNotSB处理与返回
     *
     * @return 处理串
     */
    private String getMustNotResult() {
        if (mustNotCondition == null) {
            return "";
        }
        mustNotCondition.append("]");
        return mustNotCondition.toString();
    }

    /**
     * @Description: 高亮
     * @Param: [preTag, postTag, highlightFields]
     * @return: {@link com.af.v4.system.common.elasticsearch.common.ESConditionFactory ESConditionFactory}
     */
    public ESConditionFactory highlight(String preTag, String postTag, String[] highlightFields) {
        HighlightField.Builder highlightBuilder = new HighlightField.Builder();
        highlightBuilder.preTags(preTag);
        highlightBuilder.postTags(postTag);
        HighlightField highlightOption = highlightBuilder.build();
        // Every listed field gets the same pre and post tags. A field that is named again in a
        // later call has its settings replaced.
        for (String highlightField : highlightFields) {
            highlightFieldMap.put(highlightField, highlightOption);
        }
        return this;
    }

    /**
     * @Description: 全字段检索
     * @Param: [target]
     * @return: {@link com.af.v4.system.common.elasticsearch.common.ESConditionFactory ESConditionFactory}
     */
    public ESConditionFactory allField(String target) {
        StringBuffer shouldSB = getShouldCondition();
        // Searches the single field all_field_for_search as a should clause, using match, which
        // analyzes the target text.
        shouldSB.append("{\"match\": {\"all_field_for_search\": \"");
        shouldSB.append(escapeJson(target));
        shouldSB.append("\"\n}}");
        return this;
    }

    /**
     * @param fieldName 字段名
     * @param rangeMode 关系
     * @param target    目标值
     * @Description
     */
    public ESConditionFactory range(String fieldName, String rangeMode, String target) {
        StringBuffer mustSB = getMustCondition();
        fieldName = escapeJson(fieldName);
        // Numbers stay bare and other values become JSON strings. For example,
        // range("age","gte","18") appends {"range": {"age": {"gte": 18}}}.
        target = jsonValue(target);
        // Only the modes gt, gte, lt and lte append a clause, and they are case sensitive. A null
        // mode throws NullPointerException from the switch.
        switch (rangeMode) {
            case "gt":
                mustSB.append("{\"range\": {\"").append(fieldName).append("\": {\"gt\": ").append(target).append("}}}");
                break;
            case "gte":
                mustSB.append("{\"range\": {\"").append(fieldName).append("\": {\"gte\": ").append(target).append("}}}");
                break;
            case "lt":
                mustSB.append("{\"range\": {\"").append(fieldName).append("\": {\"lt\": ").append(target).append("}}}");
                break;
            case "lte":
                mustSB.append("{\"range\": {\"").append(fieldName).append("\": {\"lte\": ").append(target).append("}}}");
                break;
        }
        return this;
    }

    /**
     * @param fieldName 字段名
     * @param min       起始值
     * @param minMode   起始值的比较方式 value（gt、gte、lt、lte）min.value fieldName min.value
     *                  通常最小值的mode应该为gt、gte。反之则应检查拼写
     * @param max       结束值
     * @param maxMode   结束值的比较方式 value（gt、gte、lt、lte） fieldName  xxx  max.value
     *                  通常最大值的mode应该为lt、lte。反之则应检查拼写
     * @Description 范围查询函数
     */
    public ESConditionFactory between(String fieldName, String min, String minMode, String max, String maxMode) {
        StringBuffer mustSB = getMustCondition();
        String minModeStr = null;
        String maxModeStr = null;
        // The two switches map each mode to the same keyword, and both bounds go into one range
        // object. For example, between("price","10","gte","20","lt") appends {"range": {"price":
        // {"gte": 10,"lt": 20}}}.
        switch (minMode) {
            case "gt":
                minModeStr = "gt";
                break;
            case "gte":
                minModeStr = "gte";
                break;
            case "lt":
                minModeStr = "lt";
                break;
            case "lte":
                minModeStr = "lte";
                break;
        }
        switch (maxMode) {
            case "gt":
                maxModeStr = "gt";
                break;
            case "gte":
                maxModeStr = "gte";
                break;
            case "lt":
                maxModeStr = "lt";
                break;
            case "lte":
                maxModeStr = "lte";
                break;
        }
        mustSB.append("{\"range\": {\"");
        mustSB.append(escapeJson(fieldName));
        mustSB.append("\": {\"");
        mustSB.append(minModeStr);
        mustSB.append("\": ");
        mustSB.append(jsonValue(min));
        mustSB.append(",\"");
        mustSB.append(maxModeStr);
        mustSB.append("\": ");
        mustSB.append(jsonValue(max));
        mustSB.append("}}}");
        return this;
    }

    /**
     * @param fieldName 字段名
     * @param target    目标值
     * @Description should逻辑
     */
    public ESConditionFactory should(String fieldName, String target) {
        StringBuffer shouldSB = getShouldCondition();
        // match analyzes the target text. shouldWithoutSplit instead uses a term clause, which
        // compares the exact value.
        shouldSB.append("{\"match\": {\"");
        shouldSB.append(escapeJson(fieldName));
        shouldSB.append("\": \"");
        shouldSB.append(escapeJson(target));
        shouldSB.append("\"}}");
        return this;
    }

    /**
     * @param fieldName 字段名
     * @param target    目标值
     * @Description should逻辑，无需中文分词
     */
    public ESConditionFactory shouldWithoutSplit(String fieldName, String target) {
        StringBuffer shouldSB = getShouldCondition();
        shouldSB.append("{\"term\": {\"");
        shouldSB.append(escapeJson(fieldName));
        shouldSB.append("\": \"");
        shouldSB.append(escapeJson(target));
        shouldSB.append("\"}}");
        return this;
    }

    /**
     * @param fieldName 字段名
     * @param target    目标值
     * @Description must逻辑
     */
    public ESConditionFactory must(String fieldName, String target) {
        StringBuffer mustSB = getMustCondition();
        // must and mustNot use term clauses, so the target is compared unanalyzed with the indexed
        // value.
        mustSB.append("{\"term\": {\"");
        mustSB.append(escapeJson(fieldName));
        mustSB.append("\": \"");
        mustSB.append(escapeJson(target));
        mustSB.append("\"}}");
        return this;
    }

    /**
     * @param fieldName 字段名
     * @param target    目标值
     * @Description must_not逻辑
     */
    public ESConditionFactory mustNot(String fieldName, String target) {
        StringBuffer notSB = getMustNotCondition();
        notSB.append("{\"term\": {\"");
        notSB.append(escapeJson(fieldName));
        notSB.append("\": \"");
        notSB.append(escapeJson(target));
        notSB.append("\"}}");
        return this;
    }

    /**
     * @Description 查询所有逻辑。
     * @return {@link com.af.v4.system.common.elasticsearch.common.ESConditionFactory ESConditionFactory}
     */
    public ESConditionFactory findAll() {
        StringBuffer shouldSB = getShouldCondition();
        // match_all is added as a should clause that every document satisfies.
        shouldSB.append("{\"match_all\": {}}");
        return this;
    }


    /**
     * @param fieldName  字段名
     * @param order asc(升序）、desc(降序）
     * @Description 设置排序字段
     */
    public ESConditionFactory order(String fieldName, SortOrder order) {
        // Each call adds one more sort key after the earlier ones, so the first order() call sets
        // the primary sort.
        this.builder.sort(s -> s.field(f -> f.field(fieldName).order(order))) ;
        return this;
    }

    /**
     * @param from 起始索引
     * @param size 获取的条数
     * @Description 分页查询
     */
    public ESConditionFactory limit(int from, int size) {
        // from is the number of hits to skip. Page p, counted from 0, with n hits per page is
        // limit(p * n, n).
        this.builder.from(from);
        this.builder.size(size);
        return this;
    }


    /**
     * @Description 限定should条件的最少匹配数量
     * @param minimumShouldMatch 限定数量
     * @return {@link com.af.v4.system.common.elasticsearch.common.ESConditionFactory ESConditionFactory}
     */
    public ESConditionFactory minimumShouldMatch(int minimumShouldMatch) {
        this.minimumShouldMatch = minimumShouldMatch;
        return this;
    }

    /**
     * 出结果。
     *
     * @return 拼装好的语句
     */
    public SearchRequest result() {
        // Each of these calls closes its own array before the sections are joined.
        String shouldResult = getShouldResult();
        String mustResult = getMustResult();
        String mustNotResult = getMustNotResult();
        boolean hasShould = false;
        if (!shouldResult.isEmpty()) {
            hasShould = true;
            queryCondition.append(shouldResult);
        }
        boolean hasMust = false;
        if (!mustResult.isEmpty()) {
            hasMust = true;
            // A comma goes only between sections that are present. Must alone gives {"bool":
            // {"must": [...]}}, and should with must_not gives should, a comma, then must_not.
            if (hasShould) {
                queryCondition.append(",");
                queryCondition.append(mustResult);
            } else {
                queryCondition.append(mustResult);
            }
        }
        if (!mustNotResult.isEmpty()) {
            if (!hasShould && !hasMust) {
                queryCondition.append(mustNotResult);
            } else {
                queryCondition.append(",");
                queryCondition.append(mustNotResult);
            }
        }
        // At zero, the default, the minimum_should_match key is left out.
        if (minimumShouldMatch > 0) {
            queryCondition.append(",");
            queryCondition.append("\"minimum_should_match\": ");
            queryCondition.append(minimumShouldMatch);
        }
        // These two braces close the bool object and the outer query object that the constructor
        // opened.
        queryCondition.append("}");
        queryCondition.append("}");

        //拼参数……
        this.builder.index(index);
        builder.highlight(h->h.fields(highlightFieldMap));
        // The wrapper query takes the query JSON as Base64 of its UTF-8 bytes, which keeps
        // non-ASCII text intact.
        String encodedJSON = Base64.getEncoder().encodeToString(queryCondition.toString().getBytes(StandardCharsets.UTF_8));
        this.builder.query(q->q.wrapper(w->w.query(encodedJSON)));
        return this.builder.build();
    }
}
