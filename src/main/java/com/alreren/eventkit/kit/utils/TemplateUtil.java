/*
 * Renders a JSON response from a template that uses {{.name}} placeholders and a map of values,
 * using FreeMarker. Placeholders are first rewritten into FreeMarker's square-bracket form. Any
 * rendering failure is logged and replaced by a fixed error JSON, so callers always get a string
 * back.
 */
package com.alreren.eventkit.kit.utils;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.output.StringBuilderWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateUtil {
    private static final Logger logger = LoggerFactory.getLogger(TemplateUtil.class);

    public static void main(String[] args) {
        // Here "data" is the string "null", so it is inserted raw and the output reads
        // "data":null; errorStack is not referenced by the template.
        String tpl = "{\"code\":\"{{.errorCode}}\",\"message\":\"{{.errorMsg}}\",\"data\":{{.data}}}";
        HashMap<String, Object> valuesMap = new HashMap<>();
        valuesMap.put("errorCode", "0");
        valuesMap.put("errorMsg", "");
        valuesMap.put("errorStack", "");
        valuesMap.put("data", "null");
        System.out.println(render(tpl, valuesMap));
    }

    public static String render(String tpl, Map<String, Object> values) {
        if (tpl == null) {
            // A null template falls back to a default that puts the data value under "response".
            tpl = "{\"errorCode\":\"{{.errorCode}}\",\"errorMsg\":\"{{.errorMsg}}\",\"response\":{{.data}}}";
        }
        // {{.name}} -> [=name], FreeMarker's square bracket interpolation
        tpl = tpl.replaceAll("\\{\\{\\.(\\w+)\\}\\}","\\[=$1\\]");
        // With square-bracket interpolation, only [=...] is substituted; a literal ${...} in the
        // JSON is left as text. For example {{.errorCode}} has already become [=errorCode]. A name
        // missing from the values map is an error in FreeMarker by default, which lands in the
        // catch below.
        try {
            Configuration configuration = new Configuration(Configuration.VERSION_2_3_30);
            configuration.setInterpolationSyntax(Configuration.SQUARE_BRACKET_INTERPOLATION_SYNTAX);
            configuration.setDefaultEncoding(StandardCharsets.UTF_8.name());
            Template tmpl = new Template(null, new StringReader(tpl), configuration);
            StringBuilderWriter writer = new StringBuilderWriter();
            tmpl.process(values, writer);
            return writer.getBuilder().toString();
        } catch (Exception e) {
            logger.error("render response template fail, please check template. template:{}, values:{}, err:{}", tpl, values, e.getMessage());
        }
        // Reached only when parsing or processing threw.
        return "{\"errorCode\":\"SY99999999\",\"errorMsg\":\"render response template fail, please check template.\",\"data\":null}";
    }
}
