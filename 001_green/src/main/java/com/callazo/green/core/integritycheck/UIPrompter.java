/*
 * Questions a tool's fixProblem can put to the user; each may throw OperationCanceledException,
 * while alertAboutToolFailure only reports.
 */
package com.callazo.green.core.integritycheck;

import java.util.List;

public interface UIPrompter {

    public boolean askYesNo(String question)
            throws OperationCanceledException;

    public String askQuestion(String question) throws OperationCanceledException;

    List selectFromList(String title, List choices)
            throws OperationCanceledException;

    public void alertAboutToolFailure(String message);



}
