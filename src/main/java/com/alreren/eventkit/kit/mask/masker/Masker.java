/*
 * Contract for value transformers, each looked up by its name().
 */
package com.alreren.eventkit.kit.mask.masker;

public interface Masker{
    String DefaultOverlayString = "*";
    Object mask(Object origin, String... parameters);
    String name();
}
