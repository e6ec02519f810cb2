/*
 * Runs the utility bean against a real single-node cluster started by ESIntegTestCase, reached
 * over HTTP. One test inserts four documents, searches them with highlighting and sorting, deletes
 * one and searches again. The other points the bean at a port where nothing listens and checks how
 * search, delete and insert each behave when the calls fail.
 */
package com.af.v4.system.common.elasticsearch.utils;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.SortOrder;
import co.elastic.clients.elasticsearch.core.bulk.BulkOperation;
import co.elastic.clients.json.JsonData;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.rest_client.RestClientTransport;
import com.af.v4.system.common.elasticsearch.common.ESConditionFactory;
import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.test.ESIntegTestCase;
import org.elasticsearch.transport.netty4.Netty4Plugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import java.net.ServerSocket;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A suite scope means one data node is shared by every test in the class.
 */
@ESIntegTestCase.ClusterScope(scope = ESIntegTestCase.Scope.SUITE, numDataNodes = 1, numClientNodes = 0, supportsDedicatedMasters = false)
public class AFElasticSearchDocUtilsTests extends ESIntegTestCase {

    @Override
    protected boolean addMockHttpTransport() {
        // Returning false keeps the real HTTP layer, which Netty4Plugin supplies, so
        // getRestClient() reaches the node over the network.
        return false;
    }

    @Override
    protected Collection<Class<? extends Plugin>> nodePlugins() {
        return List.of(Netty4Plugin.class);
    }

    /** AFElasticSearchDocUtils as a caller's Spring application gets it: scanned, handed the client bean. */
    private static AnnotationConfigApplicationContext context(RestClient restClient) {
        ElasticsearchClient client = new ElasticsearchClient(new RestClientTransport(restClient, new JacksonJsonpMapper()));
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.registerBean(ElasticsearchClient.class, () -> client);
        context.scan("com.af.v4.system.common.elasticsearch.utils");
        context.refresh();
        return context;
    }

    private static BulkOperation doc(String id, String text, int num) {
        // all_field_for_search is the field that allField queries, and num is the field the search
        // sorts on.
        return BulkOperation.of(o -> o.index(i -> i.id(id).document(Map.of("all_field_for_search", text, "num", num))));
    }

    private static JSONArray searchBeijing(AFElasticSearchDocUtils utils) {
        // minimumShouldMatch(1) requires the keyword clause to match, so documents without the
        // keyword are excluded rather than returned with a low score.
        return utils.search(new ESConditionFactory("docs")
                .allField("北京")
                .minimumShouldMatch(1)
                .highlight("<em>", "</em>", new String[]{"all_field_for_search"})
                .order("num", SortOrder.Asc)
                .result());
    }

    public void testInsertSearchAndDelete() {
        try (AnnotationConfigApplicationContext context = context(getRestClient())) {
            AFElasticSearchDocUtils utils = context.getBean(AFElasticSearchDocUtils.class);
            // The explicit null checks that an absent value comes back as JSONObject.NULL rather
            // than being dropped.
            JsonData withNull = JsonData.fromJson("{\"all_field_for_search\": \"北京西站\", \"num\": 4, \"note\": null}");
            utils.insert("docs", List.of(doc("1", "北京天安门", 3), doc("2", "上海外滩", 1), doc("3", "北京故宫", 2),
                    BulkOperation.of(o -> o.index(i -> i.id("4").document(withNull)))));
            refresh("docs");

            JSONArray hits = searchBeijing(utils);
            // Ids 1, 3 and 4 contain the keyword. Sorting by num ascending gives 3 (num 2), then 1
            // (num 3), then 4 (num 4). The default analyzer splits Chinese text into single
            // characters, so each character is highlighted separately.
            assertEquals(3, hits.length());
            JSONObject first = hits.getJSONObject(0);
            assertEquals("3", first.getString("id"));
            assertEquals("北京故宫", first.get("all_field_for_search"));
            assertEquals(2, first.get("num"));
            assertEquals("<em>北</em><em>京</em>故宫", first.getJSONArray("highlight").getString(0));
            assertEquals("1", hits.getJSONObject(1).getString("id"));
            assertEquals(JSONObject.NULL, hits.getJSONObject(2).get("note"));

            // After id 3 is deleted, ids 1 (num 3) and 4 (num 4) remain, so id 1 sorts first.
            utils.delete("docs", List.of(BulkOperation.of(o -> o.delete(d -> d.id("3")))));
            refresh("docs");
            hits = searchBeijing(utils);
            assertEquals(2, hits.length());
            assertEquals("1", hits.getJSONObject(0).getString("id"));
        }
    }

    public void testWithNoServerSearchIsEmptyDeleteLogsAndInsertThrows() throws Exception {
        // Port 0 asks the system for a free port. The socket is then closed so that nothing
        // listens there and every connection is refused.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        try (AnnotationConfigApplicationContext context = context(RestClient.builder(new HttpHost("127.0.0.1", port)).build())) {
            AFElasticSearchDocUtils utils = context.getBean(AFElasticSearchDocUtils.class);
            // Each method handles the failure differently: search returns an empty array, delete
            // returns without throwing, and insert throws a RuntimeException.
            assertEquals(0, searchBeijing(utils).length());
            utils.delete("docs", List.of(BulkOperation.of(o -> o.delete(d -> d.id("1")))));
            expectThrows(RuntimeException.class, () -> utils.insert("docs", List.of(doc("1", "北京", 1))));
        }
    }
}
