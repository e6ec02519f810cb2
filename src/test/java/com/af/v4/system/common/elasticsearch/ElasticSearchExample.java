/*
 * Builds a client against the configured URL, then hands it to a Spring context that is scanned
 * for the utility bean. Each sample text becomes an index operation and a delete operation under
 * the same id. The documents are inserted in one bulk call and searched for the keyword with
 * highlighting. The matching hits are printed, and then the documents are deleted by the same ids.
 */
package com.af.v4.system.common.elasticsearch;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch.core.bulk.BulkOperation;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.rest_client.RestClientTransport;
import com.af.v4.system.common.elasticsearch.common.ESConditionFactory;
import com.af.v4.system.common.elasticsearch.utils.AFElasticSearchDocUtils;
import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A caller's use of the library: Spring builds AFElasticSearchDocUtils around the caller's client bean,
 * then documents are inserted, searched with ESConditionFactory and deleted again.
 * Needs an Elasticsearch 8 server at the system property es.url; the keyword is the first argument.
 */
public class ElasticSearchExample {

    public static void main(String[] args) throws Exception {
        String index = "af_example";
        String keyword = args.length > 0 ? args[0] : "北京";
        String[] texts = {"北京天安门广场", "上海外滩夜景", "北京故宫博物院"};

        // Resources close in reverse order, so the context shuts down before the REST client it
        // depends on.
        try (RestClient restClient = RestClient.builder(HttpHost.create(System.getProperty("es.url", "http://localhost:9200"))).build();
             AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            ElasticsearchClient client = new ElasticsearchClient(new RestClientTransport(restClient, new JacksonJsonpMapper()));
            // The client must be registered before refresh(), so that it exists when the context
            // builds the scanned beans.
            context.registerBean(ElasticsearchClient.class, () -> client);
            context.scan("com.af.v4.system.common.elasticsearch.utils");
            context.refresh();
            AFElasticSearchDocUtils utils = context.getBean(AFElasticSearchDocUtils.class);

            List<BulkOperation> inserts = new ArrayList<>();
            List<BulkOperation> deletes = new ArrayList<>();
            // Ids run from "1" to "3" and num from 1 to 3. Each delete pairs with the insert of
            // the same index, so the final delete removes exactly what was inserted.
            for (int i = 0; i < texts.length; i++) {
                String id = String.valueOf(i + 1);
                Map<String, Object> doc = Map.of("all_field_for_search", texts[i], "num", i + 1);
                inserts.add(BulkOperation.of(o -> o.index(d -> d.id(id).document(doc))));
                deletes.add(BulkOperation.of(o -> o.delete(d -> d.id(id))));
            }
            utils.insert(index, inserts);
            // Without this refresh, newly indexed documents may not yet be visible to the search
            // that follows.
            client.indices().refresh(r -> r.index(index));

            // toString(2) pretty-prints the result array with an indent of two spaces.
            System.out.println(utils.search(new ESConditionFactory(index)
                    .allField(keyword)
                    .highlight("<em>", "</em>", new String[]{"all_field_for_search"})
                    .result()).toString(2));

            // Only the documents are removed; the index itself is left in place.
            utils.delete(index, deletes);
        }
    }
}
