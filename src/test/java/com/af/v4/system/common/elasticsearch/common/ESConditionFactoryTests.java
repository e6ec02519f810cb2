/*
 * Builds ESConditionFactory chains and checks the SearchRequest that result() returns. Most tests
 * decode the bool query carried inside its wrapper query and inspect the parsed JSON. They cover
 * clause order and clause kind, how range values are typed, how special characters are escaped,
 * and whether the highlight, sort and paging settings reach the request.
 */
package com.af.v4.system.common.elasticsearch.common;

import co.elastic.clients.elasticsearch._types.SortOrder;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class ESConditionFactoryTests {

    /** The bool query that result() wraps, decoded from its wrapper query. */
    private static JSONObject bool(SearchRequest request) {
        // The wrapper query holds Base64-encoded JSON of the form {"bool": {...}}. Decoding it as
        // UTF-8 keeps the Chinese values intact.
        byte[] json = Base64.getDecoder().decode(request.query().wrapper().query());
        return new JSONObject(new String(json, StandardCharsets.UTF_8)).getJSONObject("bool");
    }

    @Test
    public void shouldMustAndMustNotJoinInOneBoolQuery() {
        JSONObject bool = bool(new ESConditionFactory("docs")
                .allField("北京")
                .should("name", "张三")
                .shouldWithoutSplit("code", "A01")
                .findAll()
                .must("state", "open")
                .mustNot("type", "deleted")
                .minimumShouldMatch(2)
                .result());

        // Should clauses keep the order of the calls. allField becomes a match on
        // all_field_for_search, should becomes a match, shouldWithoutSplit becomes a term, and
        // findAll becomes an empty match_all. must and mustNot each become a term.
        JSONArray should = bool.getJSONArray("should");
        assertEquals(4, should.length());
        assertEquals("北京", should.getJSONObject(0).getJSONObject("match").getString("all_field_for_search"));
        assertEquals("张三", should.getJSONObject(1).getJSONObject("match").getString("name"));
        assertEquals("A01", should.getJSONObject(2).getJSONObject("term").getString("code"));
        assertEquals(0, should.getJSONObject(3).getJSONObject("match_all").length());
        assertEquals("open", bool.getJSONArray("must").getJSONObject(0).getJSONObject("term").getString("state"));
        assertEquals("deleted", bool.getJSONArray("must_not").getJSONObject(0).getJSONObject("term").getString("type"));
        // The minimumShouldMatch argument arrives as the integer 2, not as a string.
        assertEquals(2, bool.getInt("minimum_should_match"));
    }

    @Test
    public void mustNotAloneNeedsNoLeadingComma() {
        JSONObject bool = bool(new ESConditionFactory("docs").mustNot("type", "deleted").result());
        // A length of 1 proves that must_not is the only key, so a lone mustNot still produces
        // valid JSON with no stray separators.
        assertEquals(1, bool.length());
        assertEquals("deleted", bool.getJSONArray("must_not").getJSONObject(0).getJSONObject("term").getString("type"));
    }

    @Test
    public void rangeKeepsNumbersAsNumbersAndTextAsText() {
        JSONArray must = bool(new ESConditionFactory("docs")
                .range("age", "gte", "18")
                .range("code", "lt", "\"10\"")
                .between("day", "2024-01-01", "gt", "2024-12-31", "lte")
                .between("price", "1.5", "gte", "9", "lt")
                .result()).getJSONArray("must");

        // The unquoted text "18" is emitted as the JSON number 18. The caller-quoted "\"10\""
        // stays the string "10". Date text such as "2024-01-01" is not numeric, so it stays a
        // string.
        assertEquals(18, must.getJSONObject(0).getJSONObject("range").getJSONObject("age").get("gte"));
        assertEquals("10", must.getJSONObject(1).getJSONObject("range").getJSONObject("code").get("lt"));
        JSONObject day = must.getJSONObject(2).getJSONObject("range").getJSONObject("day");
        assertEquals("2024-01-01", day.get("gt"));
        assertEquals("2024-12-31", day.get("lte"));
        JSONObject price = must.getJSONObject(3).getJSONObject("range").getJSONObject("price");
        // "1.5" parses as a decimal and is compared exactly (delta 0). "9" comes back as the
        // integer 9.
        assertEquals(1.5, price.getDouble("gte"), 0);
        assertEquals(9, price.get("lt"));
    }

    @Test
    public void quotesAndBackslashesInValuesStayInsideTheString() {
        JSONObject bool = bool(new ESConditionFactory("docs")
                .must("name", "say \"hi\" \\ bye")
                .range("title", "gt", "a\"b")
                .result());
        JSONArray must = bool.getJSONArray("must");
        // The parsed values equal the inputs, so quotes and backslashes were escaped rather than
        // ending the JSON string early.
        assertEquals("say \"hi\" \\ bye", must.getJSONObject(0).getJSONObject("term").getString("name"));
        assertEquals("a\"b", must.getJSONObject(1).getJSONObject("range").getJSONObject("title").getString("gt"));
    }

    @Test
    public void highlightOrderAndLimitLandOnTheRequest() {
        SearchRequest request = new ESConditionFactory("docs")
                .findAll()
                .highlight("<b>", "</b>", new String[]{"title", "body"})
                .order("num", SortOrder.Desc)
                .limit(10, 5)
                .result();

        // limit(10, 5) maps its first argument to from (an offset of 10) and its second to size (5
        // hits). The highlight tags are applied to each listed field.
        assertEquals(List.of("docs"), request.index());
        assertEquals(List.of("<b>"), request.highlight().fields().get("title").preTags());
        assertEquals(List.of("</b>"), request.highlight().fields().get("body").postTags());
        assertEquals("num", request.sort().get(0).field().field());
        assertEquals(SortOrder.Desc, request.sort().get(0).field().order());
        assertEquals(Integer.valueOf(10), request.from());
        assertEquals(Integer.valueOf(5), request.size());
    }
}
