/*
 * Fills the shared masker registry when the Spring application has started: the four built-in
 * maskers go in first, then every Masker bean found in the context, each keyed by its lowercased
 * name(). JsonMask.mask looks a masker up by the lowercased second field of a rule and skips the
 * rule when no entry matches, so rules only take effect after this event has run. A bean whose key
 * is already taken stops startup.
 */
package com.alreren.eventkit.kit.mask;

import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.mask.masker.Base64Masker;
import com.alreren.eventkit.kit.mask.masker.DecryptMasker;
import com.alreren.eventkit.kit.mask.masker.Masker;
import com.alreren.eventkit.kit.mask.masker.OverlayMasker;
import com.alreren.eventkit.kit.mask.masker.PasswordMasker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;

public class MaskAutoConfiguration implements ApplicationListener<ApplicationStartedEvent> {
    /**
     * Static and concurrent so JsonMask can read it without holding this listener.
     */
    public static Map<String, Masker> maskerCache = new ConcurrentHashMap<>();

    @Override
    public void onApplicationEvent(ApplicationStartedEvent applicationStartedEvent) {
        Base64Masker base64Masker = new Base64Masker();
        PasswordMasker passwordMasker = new PasswordMasker();
        OverlayMasker overlayMasker = new OverlayMasker();
        DecryptMasker decryptMasker = new DecryptMasker();
        // Built-ins are keyed by the lowercased name(), like the beans below.
        maskerCache.put(base64Masker.name().toLowerCase(), base64Masker);
        maskerCache.put(passwordMasker.name().toLowerCase(), passwordMasker);
        maskerCache.put(overlayMasker.name().toLowerCase(), overlayMasker);
        // Lowercasing lets a rule naming "DecryptMasker" or "decryptmasker" both resolve to the
        // key "decryptmasker".
        maskerCache.put(decryptMasker.name().toLowerCase(), decryptMasker);

        ConfigurableApplicationContext context = applicationStartedEvent.getApplicationContext();
        // Beans are checked after the built-ins, so a bean named "Password" collides with
        // PasswordMasker.
        Map<String, Masker> maskers = context.getBeansOfType(Masker.class);
        for (Masker masker : maskers.values()) {
            // A bean whose lowercased name() is already a key aborts startup with ServiceException.
            if (maskerCache.containsKey(masker.name().toLowerCase())) {
                throw new ServiceException("has container this masker, maskName:" + masker.name());
            }
            maskerCache.put(masker.name().toLowerCase(), masker);
        }
    }
}
