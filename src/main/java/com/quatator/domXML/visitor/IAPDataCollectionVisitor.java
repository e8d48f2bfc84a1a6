package com.quatator.domXML.visitor;

import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;

import org.jdom2.Element;

/**
 * Visits the elements of a data collection.
 */
public interface IAPDataCollectionVisitor {

    /**
     * @param apData the collection visited
     * @param element the element
     * @param elementPath the element's path from the root, such as /order/line
     * @param elementSchemaInfo its schema information, null when there is none
     * @return true to go on, false to stop the visit
     */
    boolean visit(APDataCollection apData, Element element, String elementPath, APDOMMetaInfo elementSchemaInfo);
}
