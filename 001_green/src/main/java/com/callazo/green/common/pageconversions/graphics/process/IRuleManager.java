/*
 * Entry points that apply conversion rules to a whole source document or to a single node, sharing
 * one process memory.
 */
package com.callazo.green.common.pageconversions.graphics.process;

import org.jdom.Content;
import org.jdom.Document;

public interface IRuleManager {
    void handle(Document sourceDocument, ProcessMemory memory);
    void handle(Content input, ProcessMemory memory);
}
