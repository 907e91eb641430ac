/*
 * Contract for lookups keyed by a Dimension and one or more Elements, each result wrapped in
 * GlsResponse.
 */
package com.alreren.eventkit.common.model.glsdlf;

import java.util.List;

public interface GLSInterface {
    GlsResponse<PrimarySu> lookup(Dimension dimesion, Element element);

    GlsResponse<List<PrimarySu>> lookList(Element element);

    GlsResponse<LookupsStruct> lookups(Dimension dimesion, List<Element> elements);

    GlsResponse<String> lookSuType(Dimension dimesion);
}
