/*
 * Exercises the ShardingDataOperator and GlsOperate beans of a kit app against the GLS part of a
 * Sidecar started from inline TOML. The TOML maps topic glsOrder to SU type acct, lists the SUs of
 * acct and card, and routes event glsBindLookup back to this app. The tests bind, look up, append,
 * unbind, rebind and remove keys in both the topic form and the SU-type form. They also query the
 * SU catalogue and check the error codes. One test goes the other way: it sends a message through
 * the Sidecar to the Handlers bean. Each test uses its own key ids, so the tests do not share keys
 * whatever order they run in.
 */
package com.alreren.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.model.glsdlf.Dimension;
import com.alreren.eventkit.common.model.glsdlf.Element;
import com.alreren.eventkit.common.model.glsdlf.Topic;
import com.alreren.eventkit.common.proto.ProtoMessage;
import com.alreren.eventkit.common.serializer.ProtoMessageSerializer;
import com.alreren.eventkit.kit.annotation.EnableKitSupports;
import com.alreren.eventkit.kit.annotation.EventHandler;
import com.alreren.eventkit.kit.annotation.Router;
import com.alreren.eventkit.kit.gls.models.OptionalDimension;
import com.alreren.eventkit.kit.gls.models.Options;
import com.alreren.eventkit.kit.gls.models.RebindShardingData;
import com.alreren.eventkit.kit.gls.models.ShardingData;
import com.alreren.eventkit.kit.gls.models.SuInfo;
import com.alreren.eventkit.kit.gls.models.SuTypeInfo;
import com.alreren.eventkit.kit.gls.models.TopicInfo;
import com.alreren.eventkit.kit.gls.operator.ShardingDataOperator;
import com.alreren.eventkit.kit.handler.BaseHandler;
import com.alreren.eventkit.sed.gls.GlsOperate;
import com.alreren.eventkit.stubs.Sidecar;
import com.moandjiezana.toml.Toml;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.ContextConfiguration;

/** Job 19: ShardingDataOperator of a test app against the GLS stand-in in stubs/. */
@SpringBootTest(classes = GlsTest.App.class, properties = {
        "serverAddress=http://127.0.0.1:19100", "callbackPort=19101", "port=19102"})
@ContextConfiguration(initializers = MeshSidecarTest.TestPropertiesFirst.class)
class GlsTest {
    // The test methods and the Handlers bean use this same topic, TRN/glsOrder. The TOML resolves
    // it to SU type acct.
    static final TopicInfo TOPIC = topic();
    // Started once when the class initialises. Bindings made by one test can therefore still be
    // there in another, which is why ids never repeat across tests.
    static final Sidecar SIDECAR = start();

    @Autowired
    ShardingDataOperator gls;

    @Autowired
    GlsOperate glsOperate;

    @Test
    void bindAndAppendThenLookupFindsTheSu() throws Exception {
        // a handler binds in the topic form and finds it in the suType form
        assertTrue(viaHandler("{\"id\":\"h1\"}").matches(".*\"bound\":\"(su\\d)\",\"found\":\"\\1\".*"));
        // The returned SuInfo carries the SU type it was bound under, here acct.
        SuInfo a = gls.bindWithSuType("acct", data("T", "a1"));
        assertEquals("acct", a.getType());
        // The topic form finds the same SU because glsOrder resolves to acct, the type used for
        // the bind.
        assertEquals(a, gls.lookupUsingTopicInfo(TOPIC, data("T", "a1")));
        SuInfo b = gls.bindListWithTopicInfo(TOPIC, List.of(data("T", "b1"), data("U", "b2")));
        // Both keys of the list were bound to one SU, so the list lookup returns that SU once per
        // key: [b, b].
        assertEquals(List.of(b, b), gls.lookupListUsingSUType("acct", List.of(data("T", "b1"), data("U", "b2"))));
        // a list holding a bound key joins that key's SU
        assertEquals(b, gls.bindListWithSuType("acct", List.of(data("V", "b3"), data("U", "b2"))));
        // Appending adds a2 to the SU that already holds a1. The result is the same SU a, not a
        // new one.
        assertEquals(a, gls.appendIntoBoundRelationWithTopicInfo(TOPIC, data("T", "a1"), data("T", "a2")));
        assertEquals(a, gls.appendListIntoBoundRelationWithSUType("acct", data("T", "a1"), List.of(data("T", "a3"))));
        // a3 was appended through the SU-type form above and is found here, so both forms share
        // one relation.
        assertEquals(a, gls.lookupUsingSUType("acct", data("T", "a3")));
        // The SU id is given explicitly. su3 is listed under acct in the TOML, and the reply
        // returns that id.
        assertEquals("su3", gls.appendIntoSUWithSUType("acct", "su3", data("T", "c1")).getId());
        assertEquals("su3", gls.appendListIntoSUWithTopicInfo(TOPIC, "su3", List.of(data("T", "c2"))).getId());
        assertEquals("su3", gls.lookupListUsingTopicInfo(TOPIC, List.of(data("T", "c2"))).get(0).getId());
        // GlsOperate's own paths
        assertEquals("acct", glsOperate.lookSuType(Dimension.build().setTopic(Topic.build().setTopicType("TRN").setTopicID("glsOrder"))).getData());
        // c1 was appended into su3 at the start of this test, so the element lookup's first entry
        // names su3.
        assertEquals("su3", glsOperate.lookList(Element.build().setElementType("T").setElementID("c1")).getData().get(0).getSuID());
    }

    @Test
    void unbindThenLookupMisses() {
        // All four keys go into one SU, so each of the four unbind variants below must return that
        // same SU.
        SuInfo su = gls.bindListWithSuType("acct", List.of(data("T", "u1"), data("T", "u2"), data("T", "u3"), data("T", "u4")));
        assertEquals(su, gls.unbindWithTopicInfo(TOPIC, data("T", "u1")));
        assertEquals(su, gls.unbindWithSUType("acct", data("T", "u2")));
        assertEquals(su, gls.unbindListWithTopicInfo(TOPIC, List.of(data("T", "u3"))));
        assertEquals(su, gls.unbindListWithSUType("acct", List.of(data("T", "u4"))));
        // The list lookup leaves out keys that are no longer bound. With u1 and u4 both unbound,
        // the result is empty, not an error.
        assertEquals(List.of(), gls.lookupListUsingTopicInfo(TOPIC, List.of(data("T", "u1"), data("T", "u4"))));
        // A single-key lookup of an unbound key throws instead, with code GLSERR0001.
        assertEquals("GLSERR0001", assertThrows(ServiceException.class, () -> gls.lookupUsingSUType("acct", data("T", "u2"))).getErrorCode());
    }

    @Test
    void rebindMovesTheRelation() {
        SuInfo su = gls.bindWithTopicInfo(TOPIC, data("T", "r1"));
        // same type and class: the id changes on the same SU
        assertEquals(su, gls.rebindWithTopicInfo(TOPIC, rebind(data("T", "r1"), data("T", "r2"))));
        assertEquals(su, gls.lookupUsingSUType("acct", data("T", "r2")));
        assertFalse(gls.isBoundWithTopicInfo(TOPIC, data("T", "r1")));
        // another type: unbound, then bound anew
        assertEquals(gls.rebindWithSUType("acct", rebind(data("T", "r2"), data("U", "r3"))), gls.lookupUsingTopicInfo(TOPIC, data("U", "r3")));
        assertEquals(gls.rebindListWithTopicInfo(TOPIC, List.of(rebind(data("U", "r3"), data("V", "r4")))), gls.lookupUsingTopicInfo(TOPIC, data("V", "r4")));
        assertEquals(gls.rebindListWithSUType("acct", List.of(rebind(data("V", "r4"), data("W", "r5")))), gls.lookupUsingSUType("acct", data("W", "r5")));
        // After moving U/r3 to V/r4, the old key must be unbound in both forms. The same holds for
        // V/r4 after it moves on to W/r5.
        assertFalse(gls.isBoundWithSUType("acct", data("U", "r3")));
        assertFalse(gls.isBoundWithTopicInfo(TOPIC, data("V", "r4")));
    }

    @Test
    void existIsScopedByDimension() {
        OptionalDimension dimension = new OptionalDimension();
        dimension.setOrganization("t1");
        Options tenant = Options.builder().setOptionalDimension(dimension).build();
        // Binds under organization t1 only, so the binding is visible only through Options
        // carrying that same dimension.
        gls.bindWithSuType("acct", data("T", "e1"), tenant);
        assertTrue(gls.isBoundWithTopicInfo(TOPIC, data("T", "e1"), tenant));
        // The same key without the tenant options counts as unbound.
        assertFalse(gls.isBoundWithSUType("acct", data("T", "e1")));
        // With the tenant but another SU type, card, the key also counts as unbound.
        assertFalse(gls.isBoundWithSUType("card", data("T", "e1"), tenant));
    }

    @Test
    void removeDropsEveryRelationOfTheData() {
        gls.bindWithSuType("acct", data("T", "x1"));
        gls.bindWithSuType("card", data("T", "x1"));
        // One call clears the key under both acct and card, without naming either type.
        gls.removeAllBoundRelation(data("T", "x1"));
        assertFalse(gls.isBoundWithSUType("acct", data("T", "x1")));
        assertFalse(gls.isBoundWithSUType("card", data("T", "x1")));
    }

    @Test
    void suListComesFromTheCatalogue() {
        SuTypeInfo one = gls.querySuListUsingTopicInfo(TOPIC);
        // Both values come straight from the TOML: glsOrder resolves to acct, and acct lists su1,
        // su2 and su3 in that order.
        assertEquals(List.of("acct", List.of("su1", "su2", "su3")), List.of(one.getSuType(), one.getSuList()));
        assertEquals(List.of("su7"), gls.querySuListUsingSUType("card").getSuList());
        SuTypeInfo byTopic = gls.querySuListUsingTopicInfoList(List.of(TOPIC)).get(0);
        assertEquals(List.of("acct", "glsOrder"), List.of(byTopic.getSuType(), byTopic.getTopicInfo().getId()));
        // The unknown type "nope" is left out of the list result, so two entries come back. A
        // single query for it throws instead, as tested below.
        assertEquals(List.of("acct", "card"), gls.querySuListUsingSUTypeList(List.of("acct", "nope", "card")).stream().map(SuTypeInfo::getSuType).toList());
    }

    @Test
    void errorRepliesAndEmptySuTypesThrow() {
        assertEquals("GLSERR0001", assertThrows(ServiceException.class, () -> gls.querySuListUsingSUType("nope")).getErrorCode());
        // Binding under an SU type missing from the catalogue fails with SY99999999, a different
        // code from the lookup's GLSERR0001.
        assertEquals("SY99999999", assertThrows(ServiceException.class, () -> gls.bindWithSuType("nope", data("T", "z1"))).getErrorCode());
        // Appending needs the source key to be bound already. "unbound" never was, so the call
        // throws.
        assertThrows(ServiceException.class, () -> gls.appendIntoBoundRelationWithSUType("acct", data("T", "unbound"), data("T", "z2")));
        assertThrows(ServiceException.class, () -> gls.lookupUsingSUType("nope", data("T", "z1")));
    }

    // Builds a sharding key from a type and id. Tests vary the type (T, U, V, W) to select the
    // same-type or other-type rebind path.
    static ShardingData data(String type, String id) {
        ShardingData data = new ShardingData();
        data.setType(type);
        data.setId(id);
        return data;
    }

    static RebindShardingData rebind(ShardingData source, ShardingData target) {
        RebindShardingData rebind = new RebindShardingData();
        rebind.setSource(source);
        rebind.setTarget(target);
        return rebind;
    }

    static TopicInfo topic() {
        TopicInfo topic = new TopicInfo();
        topic.setType("TRN");
        topic.setId("glsOrder");
        return topic;
    }

    static String viaHandler(String body) throws Exception {
        ProtoMessage message = new ProtoMessage();
        // The topic id glsBindLookup matches the TOML route, which forwards the message to port
        // 19101, this app's callbackPort.
        message.getTopicAttribute().putAll(Map.of("type", "TRN", "id", "glsBindLookup"));
        // The JSON body travels Base64 encoded inside the proto message, and the reply body is
        // decoded the same way below.
        message.setBody(Base64.encodeBase64String(body.getBytes(StandardCharsets.UTF_8)));
        // Posts to the Sidecar's request-reply endpoint, so the reply is the handler's result, not
        // just an acknowledgement.
        String reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:19100/v1/send-request-reply-msg"))
                .header("v", "1").POST(HttpRequest.BodyPublishers.ofString(ProtoMessageSerializer.protoMsg2String(message, null))).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        return new String(Base64.decodeBase64(ProtoMessageSerializer.string2ProtoMsg(reply).getBody()), StandardCharsets.UTF_8);
    }

    static Sidecar start() {
        try {
            // The TOML must list acct under gls.sus. Without it, every bind and lookup under acct
            // in these tests would fail with the unknown-type errors tested above.
            return new Sidecar(new Toml().read("port = 19100\n[routes]\nglsBindLookup = \"http://127.0.0.1:19101\"\n"
                    + "[gls.topics]\nglsOrder = \"acct\"\n[gls.sus]\nacct = [\"su1\", \"su2\", \"su3\"]\ncard = [\"su7\"]\n")).start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @SpringBootApplication
    @EnableKitSupports
    @Import(Handlers.class)
    static class App {
    }

    @EventHandler
    public static class Handlers extends BaseHandler {
        @Autowired
        ShardingDataOperator gls;

        @Router(eventID = "glsBindLookup")
        public Map<String, Object> bindLookup(Map<String, String> request) {
            // Binds in the topic form and then reads back in the SU-type form. This works only
            // because TOPIC resolves to acct.
            SuInfo bound = gls.bindWithTopicInfo(TOPIC, data("T", request.get("id")));
            // The TreeMap puts "bound" before "found" in the reply, which the test's regex relies
            // on.
            return new TreeMap<>(Map.of("bound", bound.getId(), "found", gls.lookupUsingSUType("acct", data("T", request.get("id"))).getId()));
        }
    }
}
