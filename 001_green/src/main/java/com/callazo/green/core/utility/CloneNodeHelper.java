package com.callazo.green.core.utility;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.NodeTypeSort;

import java.util.List;

public class CloneNodeHelper {
    public static final String REFERENCE_NAME_GLOBAL_CHARACTER = "#";
    public static final String REFERENCE_NAME_VALID_CHARACTERS = "_-#";
    public static final int REFERENCE_NAME_MAXIMUM_LENGTH = 40;
    public static final int REFERENCE_NAME_CMNET_MAXIMUM_LENGTH = 8;

    /**
     * This method will clone the specified object and add it to the specified parent.  The reference name of the clone will be
     * by: 1. Preferred Global Reference Name (if specified)  2. Clone's reference name
     * The reference name will be made unique to the specified parent.
     *
     * @param lookAtParent          - used only to create the clone, the method will not add anything to it.
     * @param pathToObjectToBeCloned- path to object that is to be cloned and added to the specified parent.  This path must find a single node.
     * @param preferGlobalRefName   - if true, then the reference name will be named to make it capable of being a global reference name.
     * @return The cloned node that has been placed appropriately on the specified parent.
     */
    public static CoreNode createChildByClone(CoreNode lookAtParent, String pathToObjectToBeCloned,
                                              boolean preferGlobalRefName) {
        try {
            CoreNode cloneSource = lookAtParent.evalToNode(pathToObjectToBeCloned);
            CoreNode newNode = cloneSource.clone(lookAtParent);
            String newRefName = getNewUniqueReferenceName(lookAtParent, cloneSource, newNode, preferGlobalRefName);
            newNode.setReferenceName(newRefName, false);
            // The parent's children are sorted after the rename because the sort may depend on the
            // reference name that was just set.
            NodeTypeSort.sortMyChildren(newNode.getParent());
            return newNode;
        } catch (CoreExpressionException ex) {
            // A path that does not resolve is reported as a runtime integrity failure, so callers
            // need no checked exception.
            throw new CJRuntimeException("Database integrity error, cannot find \"" + pathToObjectToBeCloned + "\": " + ex);
        }
    }

    public static boolean isReferenceNameUnique(CoreNode cloneNode, String candidateForNewRefName) {
        return isGlobalReferenceNameUnique(candidateForNewRefName, cloneNode) &&
                isReferenceNameUniqueAmongSiblings(cloneNode, candidateForNewRefName);
    }

    /**
     * This method will clone the specified object and add it to the specified parent.  The reference name of the clone will be
     * by: 1. Preferred Global Reference Name (if specified)  2. Clone's reference name
     * The reference name will be made unique to the specified parent.
     *
     * @param lookAtParent          - used only to create the clone, the method will not add anything to it.
     * @param pathToObjectToBeCloned- path to object that is to be cloned and added to the specified parent.  This path must find a single node.
     * @param preferredRefName      - name of clone node, must be unique in combination with parent, if not it will be made unique.
     * @param preferGlobalRefName   - if true, then the reference name will be named to make it capable of being a global reference name.
     * @return The cloned node that has been placed appropriately on the specified parent.
     */
    public static CoreNode createChildByClone(CoreNode lookAtParent, String pathToObjectToBeCloned,
                                              String preferredRefName, boolean preferGlobalRefName) {
        try {
            CoreNode cloneSource = lookAtParent.evalToNode(pathToObjectToBeCloned);
            CoreNode newNode = cloneSource.clone(lookAtParent);
            String newRefName = getNewUniqueReferenceName(lookAtParent, cloneSource, newNode, preferredRefName, preferGlobalRefName);
            newNode.setReferenceName(newRefName, false);
            NodeTypeSort.sortMyChildren(newNode.getParent());
            return newNode;
        } catch (CoreExpressionException ex) {
            throw new CJRuntimeException("Database integrity error, cannot find \"" + pathToObjectToBeCloned + "\": " + ex);
        }
    }

    /**
     * Get a new unique reference name for a cloned node.
     *
     * @param lookAtParent            - The parent of the cloned node. (where it is going to go)
     * @param cloneSource             - The original node being cloned
     * @param nodeToGetReferenceName  - The NEW node that was cloned from cloneSource
     * @param preferGlobalRefName     - True if you want the new reference name to be global
     * @return unique reference name.
     */
    public static String getNewUniqueReferenceName(CoreNode lookAtParent, CoreNode cloneSource, CoreNode nodeToGetReferenceName,
                                            boolean preferGlobalRefName) {
        return getNewUniqueReferenceName(lookAtParent, cloneSource, nodeToGetReferenceName, cloneSource.getReferenceName(), preferGlobalRefName);
    }

    /**
     * Get a new unique reference name for a cloned node.
     *
     * @param lookAtParent            - The parent of the cloned node. (where it is going to go)
     * @param cloneSource             - The original node being cloned
     * @param nodeToGetReferenceName  - The NEW node that was cloned from cloneSource
     * @param preferredRefName        - The preferred name of the node.
     * @param preferGlobalRefName     - True if you want the new reference name to be global
     * @return unique reference name.
     */
    public static String getNewUniqueReferenceName(CoreNode lookAtParent, CoreNode cloneSource, CoreNode nodeToGetReferenceName,
                                            String preferredRefName, boolean preferGlobalRefName) {
        int maximumLength = REFERENCE_NAME_MAXIMUM_LENGTH;

        // Source nodes whose protocol value equals 524288 are limited to the CMnet length of 8,
        // less one, so 7 characters; every other node may use up to 40.
        if (NodeType.getProtocol(cloneSource.getNodeType()) == 524288 ) {
            maximumLength = REFERENCE_NAME_CMNET_MAXIMUM_LENGTH - 1;    // one less than the CMnet maximum

            // The check reads the preferred name before it is cleaned, so a leading '#' raises the
            // limit from 7 to 8 and the flag does not use up a character.
            if (preferredRefName.startsWith(REFERENCE_NAME_GLOBAL_CHARACTER)) {
                maximumLength++;    // global flag not included in length
            }
        }

        /*
         * The reference name will be
         * 1.  Global Reference Name (if asked for)
         * 2.  Clone's reference name
         */
        String startWithThisReferenceName = getReferenceNameBasedOnName(preferredRefName,"",maximumLength);
        // A global name is only attempted when the caller asks for one and the new node's type or
        // category qualifies; otherwise uniqueness is checked only against siblings.
        if (preferGlobalRefName && isCandidateForGlobalReferenceName(nodeToGetReferenceName)) {
            if (!startWithThisReferenceName.startsWith(REFERENCE_NAME_GLOBAL_CHARACTER)) {
                /*
                 * Ensure nodes that are start with a '#' are global reference names.
                */
                startWithThisReferenceName = REFERENCE_NAME_GLOBAL_CHARACTER + startWithThisReferenceName;
            }

            // Global uniqueness is looked up through the session, so a name held by any node other
            // than this one counts as a clash, not only a name used by a sibling.
            if (isGlobalReferenceNameUnique(startWithThisReferenceName, nodeToGetReferenceName)) {
                return startWithThisReferenceName;
            } else {
                // The prefixed name goes in both as the base and as the first candidate, with a
                // starting number of 1.
                return lookAtParent.makeUniqueRefName(startWithThisReferenceName, startWithThisReferenceName, 1,null);
            }
        } else {
            if (isReferenceNameUniqueAmongSiblings(nodeToGetReferenceName,startWithThisReferenceName)) {
                return startWithThisReferenceName;
            } else {
                return lookAtParent.makeUniqueRefName(startWithThisReferenceName);
            }
        }
    }

    /**
     * Create a name for a child under the node that is unique amongst the children under the node,
     * by appending a sequence number to the base name if needed.
     *
     * @param lookAtNode           - node whose children are checked
     * @param baseReferenceName    - name to be made unique
     * @return unique reference name.  This name will be sequential to any other conflicting name.
     */
    public static String getUniqueReferenceNameForNewChild(CoreNode lookAtNode, String baseReferenceName) {
        List children = lookAtNode.getChildren();
        // Numbering starts at 2, so names clash as "base", then "base2", "base3" and so on. The
        // loop runs until a free name is found, and the list is read once before it starts.
        long referenceAddition = 2;
        boolean foundUniqueReferenceName = false;
        String testingReferenceName = baseReferenceName;
        while (!foundUniqueReferenceName) {
            if (isReferenceNameUniqueAmoungList(testingReferenceName, children)) {
                foundUniqueReferenceName = true;
            } else {
                testingReferenceName = baseReferenceName + referenceAddition++;
            }
        }

        return testingReferenceName;
    }


    /**
     * This method checks whether the reference name is unused among the siblings of the node.
     *
     * @param cloneChild    - node whose siblings are checked
     * @param candidateForNewRefName - name of clone node, must be unique in combination with parent, if not it will be made unique.
     * @return true if no sibling uses the reference name.
     */
    public static boolean isReferenceNameUniqueAmongSiblings(CoreNode cloneChild, String candidateForNewRefName) {
        List sibs = cloneChild.getSiblings(false);
        return isReferenceNameUniqueAmoungList(candidateForNewRefName,sibs);
    }

    /**
     * Check if reference name is unique (ignoring case) among the nodes of the list.
     *
     * @param referenceName - name of clone node, must be unique in combination with parent, if not it will be made unique.
     * @param listOfCoreNodesToTest - a list of core nodes to test.
     * @return true if no node in the list uses the reference name.
     */
    public static boolean isReferenceNameUniqueAmoungList(String referenceName, List listOfCoreNodesToTest) {
        int index = 0;
        boolean foundAMatchingReferenceName = false;
        while (index < listOfCoreNodesToTest.size() && !foundAMatchingReferenceName) {
            CoreNode node = (CoreNode) listOfCoreNodesToTest.get(index);
            // The comparison ignores case, and a node with a null reference name never matches.
            if (referenceName.equalsIgnoreCase(node.getReferenceName())) {
                foundAMatchingReferenceName = true;
            } else {
                index++;
            }
        }

        return !foundAMatchingReferenceName;
    }

    /**
     * Is the specified reference name unique globally?
     *
     * @param candidateForNewRefName -
     * @param cloneNode              with inMerge flag set (we will ignore it).
     * @return true if candidateForNewRefName is NOT used by any other node.
     */
    public static boolean isGlobalReferenceNameUnique(String candidateForNewRefName, CoreNode cloneNode) {
        try {
            // A lookup that fails with CoreNotFoundException and one that returns null both mean
            // the name is free. A node found with the same dbid is the clone itself, so it does
            // not count as a clash.
            CoreNode globalNode = cloneNode.getSession().getNode(candidateForNewRefName);
            return (globalNode == null) || (cloneNode.getDbidObject().equals(globalNode.getDbidObject()));
        } catch (CoreNotFoundException exception) {
            return true;
        }
    }

    /**
     * Only some nodes are candidate for having GlobalReferenceNames.
     *
     * @param candidate - the node to test if it is a candidate for global reference name.
     * @return true if candidate is a candidate for a GlobalReferenceNames.
     */
    public static boolean isCandidateForGlobalReferenceName(CoreNode candidate) {
        // A node qualifies if its type is 9, 67, 68 or 105, or if it is in category 8192, 4096 or
        // 32768.
        return !(candidate.getNodeType() != 9 &&
                candidate.getNodeType() != 67 &&
                candidate.getNodeType() != 68 &&
                candidate.getNodeType() != 105 &&
                !candidate.isInCategory(8192) &&
                !candidate.isInCategory(4096) &&
                !candidate.isInCategory(32768));
    }
    /**
     * This static method uses the supplied name to propose a candidate for a reference name.  Any whitespace
     * in name is converted to an underscore.  All other illegal characters are removed.
     *
     * @param name                   name to change into a reference name
     * @param exceptionalCharacters  Characters we want to include even if illegal.
     * @param maximumLength          Maximum length of the reference name.
     * @return a reference name based on the supplied name.
     */
    public static String getReferenceNameBasedOnName(String name, String exceptionalCharacters, int maximumLength) {
        StringBuffer referenceNameBuffer = new StringBuffer(name.length());
        // Truncation counts characters of the input, not of the output, so dropped characters
        // still use up the limit; for example "a!!!!!!!b" with a limit of 7 gives "a".
        for (int templateIndex = 0; templateIndex < name.length() && templateIndex < maximumLength; templateIndex++) {
            char currentCharacter = name.charAt(templateIndex);
            // Exceptional characters are checked first, so they are kept as they are, even
            // whitespace or a '#' that is not at the start.
            if (exceptionalCharacters.indexOf(currentCharacter) != -1) {
                referenceNameBuffer.append(currentCharacter);
            } else if (Character.isWhitespace(currentCharacter)) {
                referenceNameBuffer.append('_');
            } else if (doOnlyLegalCharactersExistInString(String.valueOf(currentCharacter), REFERENCE_NAME_VALID_CHARACTERS, true, true, true)) {
                /*
                 * a global character i.e a '#' is kept only at the start of the name,
                 * anywhere else it is replaced with an underscore.
                 */
                if (referenceNameBuffer.length() != 0 && REFERENCE_NAME_GLOBAL_CHARACTER.indexOf(currentCharacter) != -1) {
                    referenceNameBuffer.append('_');
                } else {
                    referenceNameBuffer.append(currentCharacter);
                }
            }
        }

        // Lower-casing the result is safe because the uniqueness checks in this class compare
        // names without regard to case.
        return referenceNameBuffer.toString().toLowerCase();
    }
    /**
     *    This method returns true if all characters in the target string are in the
     *  list of "legal characters" passed in or fall within the allowable characters
     *  as specified by the parameters.
     */
    public static boolean doOnlyLegalCharactersExistInString(String targetString, String legalCharacters,
                                                             boolean alphabeticLegal, boolean numericLegal, boolean englishLettersOnly) {
        boolean foundIllegalCharacter = false;

        for (int index = 0; index < targetString.length() && !foundIllegalCharacter; index++) {
            char currentCharacter = targetString.charAt(index);

            // A character in legalCharacters is accepted before any letter or digit test, so
            // listed symbols pass whatever the flags are.
            if (legalCharacters.indexOf(currentCharacter) == -1) {
                if (isLetter(currentCharacter, englishLettersOnly)) {
                    foundIllegalCharacter = !alphabeticLegal;
                } else if (Character.isDigit(currentCharacter)) {
                    foundIllegalCharacter = !numericLegal;
                } else {
                    foundIllegalCharacter = true;
                }
            }
        }

        return !foundIllegalCharacter;
    }

    private static boolean isLetter(char character, boolean englishOnly) {
        // When englishOnly is set, anything above 0x7F is rejected, so accented and other
        // non-ASCII letters are not counted as letters.
        if(englishOnly && character > '\u007f') {
            return false;
        }

        return Character.isLetter(character);
    }
}
