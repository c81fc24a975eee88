package com.callazo.green.common.foundation.pmt.snvt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SnvtMappableObject {
    private Snvt snvt;
    private List<Element> availableElements = new ArrayList<>();
    /**
     * Starts with every element of the SNVT available, copied into this object's own list so
     * removals leave the SNVT unchanged.
     */
    public SnvtMappableObject(Snvt snvt){
        this.snvt = snvt;
        //we now have to query what elements are available

        for(Element elementType : snvt.getElements()){
            availableElements.add(elementType);
        }
    }

    public void elementChanged(Element newElement, Element oldElement){
        //if we change and old == null, we didn't actually change. Just a change the first drop down combobox.
        availableElements.remove(newElement);
        // Only a real previous selection goes back into the pool; a null old value adds nothing.
        if(oldElement != null)
            availableElements.add(oldElement);

    }

    public List<Element> getAvailableElements(){
        // Sorts the live list in place by name key and returns it, so callers share and can change
        // the internal state.
        Collections.sort(availableElements);
        return availableElements;
    }
}
