package com.quatator.domXML;

import com.quatator.domXML.visitor.IAPDataCollectionVisitor;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * An XML document whose elements can be walked by a visitor.
 */
public class APDataCollection {

    private final Document document;

    public APDataCollection(final Document document) {
        this.document = document;
    }

    /**
     * Visits every element, parents before their children, until a visit returns false.
     *
     * @return true when every element was visited, false when a visit stopped the walk
     */
    public boolean accept(final IAPDataCollectionVisitor visitor) {
        return accept(visitor, document.getRootElement(), "");
    }

    private boolean accept(final IAPDataCollectionVisitor visitor, final Element element, final String parentPath) {
        // Built from element names only, so siblings with the same name share a path. Example:
        // root "order" with child "line" gives "/order/line".
        String path = parentPath + "/" + element.getName();
        // Schema information is always passed as null.
        if (!visitor.visit(this, element, path, null)) {
            return false;
        }
        for (Element child : element.getChildren()) {
            // A false from any descendant ends the whole walk, and later siblings are left
            // unvisited.
            if (!accept(visitor, child, path)) {
                return false;
            }
        }
        return true;
    }
}
