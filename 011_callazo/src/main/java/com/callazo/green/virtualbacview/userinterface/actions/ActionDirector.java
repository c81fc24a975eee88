/*
 * Builds the application's four menu actions once and hands out the same instance for each action
 * class. The exit and restart actions get their grunts from the foundation's GruntDirector, while
 * the about and help actions are tied to the main frame. All four take their text from the
 * language that is current at construction.
 */
package com.callazo.green.virtualbacview.userinterface.actions;

import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.virtualbacview.foundation.Foundation;
import com.callazo.green.virtualbacview.foundation.grunts.ExitGrunt;
import com.callazo.green.virtualbacview.foundation.grunts.GruntDirector;
import com.callazo.green.virtualbacview.foundation.grunts.RestartGrunt;
import com.callazo.green.virtualbacview.userinterface.BacviewFrame;

import java.util.HashMap;

public class ActionDirector {

public ActionDirector(Foundation iFoundation,
                      BacviewFrame iParentContainer,
                      HTMLViewer iHTMLViewer,
                      InternationalizationLord iInternationalizationLord) {
    init(iFoundation, iParentContainer, iHTMLViewer, iInternationalizationLord);
}

@SuppressWarnings("unchecked")
private HashMap<Class, InternationalizedAbstractAction> actions = new HashMap<Class, InternationalizedAbstractAction>();

private void init(Foundation iFoundation,
                  BacviewFrame iParentContainer,
                  HTMLViewer iHTMLViewer,
                  InternationalizationLord iInternationalizationLord) {
    GruntDirector gruntDirector = iFoundation.getGruntDirector();
    // Each grunt is fetched by class and cast, so GruntDirector must hold an ExitGrunt, and a
    // RestartGrunt for the next entry, when this runs.
    actions.put(ExitAction.class, new ExitAction((ExitGrunt) gruntDirector.getGrunt(ExitGrunt.class),
            iInternationalizationLord.getCurrentApplicationLanguageInfo()));
    actions.put(RestartAction.class, new RestartAction((RestartGrunt) gruntDirector.getGrunt(RestartGrunt.class), iFoundation, iParentContainer,
            iInternationalizationLord.getCurrentApplicationLanguageInfo()));
    actions.put(AboutAction.class, new AboutAction(iParentContainer, iInternationalizationLord.getCurrentApplicationLanguageInfo()));
    actions.put(HelpAction.class, new HelpAction(iParentContainer, iHTMLViewer, iInternationalizationLord.getCurrentApplicationLanguageInfo()));
}

/**
 * A class not put into the map in init throws a RuntimeException naming that class instead of
 * returning null.
 */
public InternationalizedAbstractAction getAction(Class actionClass) {
    if (actions.containsKey(actionClass)) {
        return actions.get(actionClass);
    } else {
        throw new RuntimeException("'" + actionClass.getName() + "' missing from ActionDirector!");
    }
}


}
