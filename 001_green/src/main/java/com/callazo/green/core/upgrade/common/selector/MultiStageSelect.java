package com.callazo.green.core.upgrade.common.selector;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.ProcessorFactory;
import com.callazo.green.core.upgrade.Selector;
import com.callazo.green.core.upgrade.SelectorList;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * This selector allows incremental selection through other SelectorLists. In contrast
 * to a single SelectorList, this does not filter the input from previous selection
 * stages, it replaces it.
 * <br>
 * At each stage, all nodes produced by the previous stage are used as input to the
 * current stage selectors, and the union of their results (without duplicates) becomes
 * the input to the next stage. At least two stages are required, named
 * <code>stage1</code>, <code>stage2</code>, and so on.
 * <p>Sample XML definition:</p>
 * <code><pre>
 *	&lt;select name="MultiStageSelect"&gt;
 *		&lt;stage1&gt;
 *			&lt;eval&gt;.&lt;/eval&gt;
 *			&lt;nodes&gt;PxEvt31,PxEvt15s,PxEvt15fo,NcdMacro14&lt;/nodes&gt;
 *		&lt;/stage1&gt;
 *		&lt;stage2&gt;
 *			&lt;eval&gt;program&lt;/eval&gt; 
 *		&lt;/stage2&gt;
 *	&lt;/select&gt;
 * </pre></code>
 */
public class MultiStageSelect implements Selector {

    private List stageSelectors = new ArrayList();

    public MultiStageSelect(Element sourceElem) {
        // Stages are read as stage1, stage2 and so on until the first missing number, so a gap
        // such as stage1, stage3 silently drops stage3 and later ones.
        int i = 1;
        while (true) {
            Element stageElem = sourceElem.getChild("stage" + i);
            if (stageElem == null) break;
            SelectorList selectors = ProcessorFactory.createSelectorList(stageElem);
            // An empty stage would produce no nodes and leave every later stage with no input, so
            // it is rejected.
            if (selectors.isEmpty()) throw new UpgradeFailedException("Empty stage is not allowed");
            stageSelectors.add(selectors);
            i++;
        }
        // With one stage this would just be a plain SelectorList, so at least two are required.
        if (stageSelectors.size() < 2) {
            throw new UpgradeFailedException("MultiStageSelect requires at least 2 stages.");
        }
    }

    /**
     * Given a context node, return a List of CoreNodes and/or CoreAttributes matching
     * the selection criteria.
     *
     * @param node The node context node
     * @return list (possibly empty) of CoreNodes and/or CoreAttributes matching the
     *         selection criteria.
     */
    public List selectNodes(CoreNode node) {
        // The first stage starts from the context node alone; each later stage replaces the input
        // with the previous output.
        List inputList = Collections.singletonList(node);
        Iterator iterator = stageSelectors.iterator();
        while (iterator.hasNext()) {
            SelectorList curStage = (SelectorList) iterator.next();
            inputList = processStage(curStage, inputList);
        }
        return inputList;
    }

    private List processStage(SelectorList curStage, List inputList)
    {
        List stageOutput = new ArrayList();
        Iterator nodeIter = inputList.iterator();
        while (nodeIter.hasNext()) {
            // The cast assumes every stage yields only CoreNodes; a selector returning attributes
            // would throw ClassCastException at the next stage.
            CoreNode parent = (CoreNode) nodeIter.next();
            Iterator selectionIter = curStage.selectNodes(parent).iterator();
            while (selectionIter.hasNext()) {			// exclude duplicates
                CoreNode coreNode = (CoreNode) selectionIter.next();
                // contains makes this quadratic in the output size, but keeps the first-seen order
                // while removing duplicates across parents.
                if (!stageOutput.contains(coreNode)) stageOutput.add(coreNode);
            }
        }
        return stageOutput;
    }
}
