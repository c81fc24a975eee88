/*
 * Reads a GQL conditional element and registers it with ProcessMemory instead of producing output.
 * Its expression and its true and false target lists, split from the comma-separated truetarget
 * and falsetarget values, are handed to registerConditional.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.gql;

import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Content;
import org.jdom.Element;

/** Maps GQL conditional controls to Graphics elements
 *
 */
public class ConditionalResponse extends AbstractConversionResponse {


    /**
     * No parent is needed, since nothing is added to the output tree.
     */
    protected Element determineParent(Content sourceElement, ProcessMemory memory) {
        return null;
    }

    protected void process(Content sourceContent, Element parentElement, IRuleManager ruleManager, ProcessMemory memory) {

        Element conditional = (Element) sourceContent;

        String script = conditional.getAttributeValue("script");

        String expression = conditional.getAttributeValue("expression");

        String trueTarget = conditional.getAttributeValue("truetarget");

        String falseTarget = conditional.getAttributeValue("falsetarget");

        // skip this if there are no target conditions
        if((trueTarget != null || falseTarget != null) && expression != null) {
            memory.registerConditional(expression, buildTargetList(trueTarget), buildTargetList(falseTarget));
        }
    }

    private List buildTargetList(String target){
        List targetList = new ArrayList();

        if(target != null && target.length() != 0) {
            // StringTokenizer drops empty tokens, so "a,,b" gives [a, b]; spaces are kept, so "a,
            // b" gives "a" and " b".
            StringTokenizer tokenizer = new StringTokenizer(target, ",");
            while (tokenizer.hasMoreTokens()) {
                targetList.add(tokenizer.nextToken());
            }
        }
        return targetList;
    }
}
