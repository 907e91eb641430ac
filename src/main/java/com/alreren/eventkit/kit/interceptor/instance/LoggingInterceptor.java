package com.alreren.eventkit.kit.interceptor.instance;

import com.alreren.eventkit.common.config.LogConfig;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.kit.interceptor.Interceptor;
import com.alreren.eventkit.kit.mask.JsonMask;
import com.alreren.eventkit.kit.mask.MaskAutoConfiguration;
import com.alreren.eventkit.kit.mask.masker.Masker;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

/**
 * Logs requests and responses after masking header and body values according to the log
 * configuration.
 */
public class LoggingInterceptor implements Interceptor {

    private static final Logger logger = LoggerFactory.getLogger(LoggingInterceptor.class);

    private final ServiceConfigsProperties config;

    public LoggingInterceptor(ServiceConfigsProperties config) {
        this.config = config;
    }

    @Override
    public String name() {
        return "LOGGING";
    }

    @Override
    public void preHandle(Message request) {
        Message maskRequest = mask(request, config.getLog(),true);
        logger.info("Request:[{}]", maskRequest);
    }

    @Override
    public void postHandle(Message request, Message response) {
        Message maskResponse = mask(response, config.getLog(),false);
        logger.info("Response:[{}]", maskResponse);
    }

    private Message mask(Message message, LogConfig logConfig, Boolean isRequest) {
        Set<String> headerMaskRules;
        Set<String> bodyMaskRules;
        if (isRequest) {
            headerMaskRules = logConfig.requestHeaderMaskRules();
            bodyMaskRules = logConfig.requestBodyMaskRules();
        } else {
            headerMaskRules = logConfig.responseHeaderMaskRules();
            bodyMaskRules = logConfig.responseBodyMaskRules();
        }

        Message maskMessage = new Message();
        BeanUtils.copyProperties(message, maskMessage);
        // The copy gets its own header map, so masking reaches the log line only, not the handler
        // or the reply.
        maskMessage.setAppProps(new HashMap<>(message.getAppProps()));
        Map<String, String> header = maskMessage.getAppProps();
        if (header.size() > 0) {
            // Each rule is key|masker or key|masker|params. For example, "k|m|3,4" gives key k,
            // masker m and params ["3,4"]. Without a third field, params is empty.
            for (String rule: headerMaskRules) {
                String[] args = rule.split("\\|");
                String key = args[0];
                if (header.containsKey(key)) {
                    Masker masker = MaskAutoConfiguration.maskerCache.get(args[1].toLowerCase());
                    String[] params = new String[0];
                    if (args.length > 2) {
                        params = new String[]{args[2]};
                    }
                    header.put(key, (String)masker.mask(header.get(key), params));
                }
            }
        }

        // Body masking needs a non-empty body and at least one rule; a null body counts as empty.
        if (message.getBodyLength() > 0 && bodyMaskRules.size() > 0 && checkBodyIsJson(message.getBody())) {
            byte[] newBody;
            // If JSON masking throws, the body is left out of the log rather than logged unmasked.
            try {
                newBody = JsonMask.mask(message.getBody(), bodyMaskRules);
            } catch (Exception e) {
                newBody = new byte[0];
            }
            maskMessage.setBody(newBody);
        }
        return maskMessage;
    }

    private boolean checkBodyIsJson(byte[] body) {
        // the body format is not checked
        return true;
    }
}
