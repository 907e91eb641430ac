/*
 * Mutable holder pairing one Dimension with one Element. It only stores and returns the two
 * references, and both stay null until their setters are called.
 */
package com.alreren.eventkit.sed.gls;

import com.alreren.eventkit.common.model.glsdlf.Dimension;
import com.alreren.eventkit.common.model.glsdlf.Element;

public class ExistStruct {
    private Dimension dimension;
    private Element element;

    public ExistStruct() {
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public Element getElement() {
        return element;
    }

    public void setElement(Element element) {
        this.element = element;
    }
}
