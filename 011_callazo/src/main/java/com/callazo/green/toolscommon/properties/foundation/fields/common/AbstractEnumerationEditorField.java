/*
 * Keeps the state of an editor field whose value is picked from a list of choice objects, where
 * each choice wraps an internal value. One of the three initialize methods records the original
 * choice and its value and sets the current choice; later setValue calls move the current choice,
 * notify value-change and UI observers, and revalidate. The choice list is built lazily from the
 * subclass's buildChoiceList and cached until resetAvailableChoices clears it. Choices created
 * from typed text are kept as temporary entries until another choice becomes current. revalidate
 * dereferences propertiesEditor when the error status flips, and only the initialize methods set
 * that field, so one of them must run first.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Basic implementation of functionality that enumeration type fields will need.
 *
 */
public abstract class AbstractEnumerationEditorField<InternalValue, ChoiceObject extends EnumerationEditorField.EnumerationChoice<InternalValue>>
             implements EnumerationEditorField<InternalValue, ChoiceObject>
{
  /**
   * The choice the field shows now; null means nothing is selected.
   */
  private ChoiceObject currentChoice;


  /**
   * Captured at initialization; hasMadeChanges compares the current choice's value against this.
   */
  private InternalValue originalChoiceValue;
  /**
   * Null when initialization fell back to the first choice or resolved nothing, which makes any
   * non-null current choice count as a change.
   */
  private ChoiceObject originalChoice;
  /**
   * Null until getChoicesInternal builds it and again after resetAvailableChoices;
   * addAvailableChoice and setValueInternal append to it in place.
   */
  private List<ChoiceObject> availableChoices;


  /**
   * Choices created from typed text; removeTemporaryChoices drops each one, from here and from
   * availableChoices, once a different choice becomes current.
   */
  private List<ChoiceObject> temporaryChoices = new ArrayList<ChoiceObject>();
  private boolean isEnabled;
  protected PropertiesEditor propertiesEditor;
  protected EditorFieldError error;
  protected EditorFieldUIObserverLord editorFieldUIObserverLord = new EditorFieldUIObserverLord();
  protected EditorFieldValueChangeObserverLord editorFieldValueChangeObserverLord = new EditorFieldValueChangeObserverLord();
  /**
   * Told by removeChoice about each dropped choice; an exception from one observer is printed and
   * does not stop the others.
   */
  private List<ChoiceRemovalObserver<ChoiceObject>> choiceRemovalObservers = new ArrayList<ChoiceRemovalObserver<ChoiceObject>>();

  protected AbstractEnumerationEditorField(boolean enabled)
  {
    isEnabled = enabled;
  }

  /**
   * Resolves the stored value in order: an existing choice with an equal value, then a
   * subclass-created choice for that value, then, unless setToNullIfNewValueNotFound returns true,
   * the first available choice.
   */
  public void initializeFromInternalValue(InternalValue originalChoiceValue, PropertiesEditor propertiesEditor)
  {
    this.propertiesEditor = propertiesEditor;
    this.originalChoiceValue = originalChoiceValue;

    // Start off by pretending that the original choice value is what the user is expecting to see as their choice
    // (As may or may not be the case later on,) get the corresponding choice object that represents this value.
    ChoiceObject choice = getChoiceFromChoiceValue(originalChoiceValue);
    if (choice == null)
    {
      // OK, sometimes the choice values may not be fully utilized to represent the available choices.
      // If that's the case, but we actually have a stored value that does not exactly match any of the available
      // choices, let's create a choice to represent the stored value, and use *that* as the original choice.

      choice = createChoiceFromInternalValue(originalChoiceValue);
    }
    boolean setToFirstValue = false;
    // With the default setToNullIfNewValueNotFound of false an unmatched value lands on the first
    // choice; a subclass returning true leaves the field with no choice.
    if (choice == null && !setToNullIfNewValueNotFound())
    {
      // if we got here, with new values that aren't using a separate nullable representation
      choice = getFirstChoice();
      setToFirstValue = true;
    }
    // if we fell back to the first choice, there is no original choice, so the field counts as changed
    if (setToFirstValue)
      originalChoice = null;
    else
      originalChoice = choice;

    currentChoice = choice;

    // Registers with the editor before revalidate, because revalidate may call
    // propertiesEditor.errorStatusChanged.
    propertiesEditor.add(this);

    revalidate();
  }

  /**
   * Forces the lazy list build if needed and returns null for an empty list.
   */
  protected ChoiceObject getFirstChoice()
  {
    if (availableChoices == null)
      getChoicesInternal();

    if (availableChoices != null && !availableChoices.isEmpty())
      return availableChoices.get(0);

    return null;
  }

  /**
   * getChoice may already create a temporary choice when any value may be entered; otherwise a
   * choice built from the text is added permanently, and if none can be built the field falls back
   * to the first choice or to no choice.
   */
  public void initializeFromTextValue(String originalChoiceValue, PropertiesEditor propertiesEditor)
  {
    this.propertiesEditor = propertiesEditor;

    originalChoice = getChoice(originalChoiceValue);
    if (originalChoice == null)
    {
      originalChoice  = createChoiceFromTextualValue(originalChoiceValue);
      if (originalChoice != null)
      {
        addAvailableChoice(originalChoice);
      }
    }

    if (originalChoice != null)
    {
      currentChoice = originalChoice; // if the show-only-common state is active, then care must be given elsewhere to display unavailable values correctly
      // The original value comes from the resolved choice, so hasMadeChanges later compares
      // against the value it wraps rather than the raw text.
      this.originalChoiceValue = originalChoice.getValue();
    }
    else
    {
      List<ChoiceObject> choices = getChoicesInternal();
      if (choices != null && !choices.isEmpty())
      {
        currentChoice = choices.get(0);
        // originalChoice stays null while the first choice is current, so hasMadeChanges reports
        // true until the user picks something else.
        this.originalChoiceValue = null;
      }
      else
      {
        currentChoice = null;
        this.originalChoiceValue = null;
      }
    }

    revalidate();
  }

  /**
   * A null choice leaves the field empty; hasMadeChanges then stays false until a choice is set.
   */
  public void initializeFromChoice(ChoiceObject choice, PropertiesEditor propertiesEditor)
  {
    this.propertiesEditor = propertiesEditor;

    if (choice == null)
    {
      originalChoiceValue = null;
    }
    else
    {
      originalChoiceValue = choice.getValue();
    }

    originalChoice = choice;
    currentChoice = choice; // if the show-only-common state is active, then care must be given elsewhere to display unavailable values correctly

    propertiesEditor.add(this);

    revalidate();
  }

  /**
   * Compares wrapped values, not choice identity: an original choice wrapping 5 and a different
   * current object wrapping 5 give false. Original set but current null gives true; both null
   * gives false.
   */
  @Override
  public boolean hasMadeChanges()
  {
    if (originalChoice == null)
    {
      return currentChoice != null;
    }

    if (currentChoice == null)
    {
      return true;
    }

    InternalValue currentChoiceValue = currentChoice.getValue();
    if (originalChoiceValue == null)
    {
      return currentChoiceValue != null;
    }

    return !originalChoiceValue.equals(currentChoiceValue);
  }



  @Override
  public ChoiceObject getCurrentChoice()
  {
    return currentChoice;
  }



  protected InternalValue getOriginalChoiceValue()
  {
    return originalChoiceValue;
  }

  protected ChoiceObject getOriginalChoice()
  {
    return originalChoice;
  }

  @Override
  public InternalValue getValueOfCurrentChoice()
  {
    if (currentChoice == null)
    {
      return null;
    }

    return currentChoice.getValue();
  }

  /**
   * A value with no matching choice resolves to null, which then has to pass the same membership
   * check in setValueInternal as any other choice.
   */
  public void setValueFromInternalValue(InternalValue value)
  {
    ChoiceObject choice = getChoiceFromChoiceValue(value);
    setValue(choice);
  }

  @Override
  public void setValue(ChoiceObject value)
  {
    setValueInternal(value, false);
  }

  @Override
  public ChoiceObject setValue(String value)
  {
    ChoiceObject choice = getChoice(value);

    // Unmatched text is rejected here: the current choice is kept and returned, and UI observers
    // refresh so a control showing the typed text redraws the old choice.
    if (choice == null && !setToNullIfNewValueNotFound())
    {
      choice = getCurrentChoice();
      editorFieldUIObserverLord.notifyStateUpdated();
    }
    else
    {
      setValueInternal(choice, true); // pass in true so that the state update will happen even though the choice & previous choice are functionally equivalent.
    }
    return choice;
  }



  /**
   * An identical current choice returns false at once, even when forceUINotification is true. A
   * choice outside the list is refused (UI refreshed, false returned) unless any value may be
   * entered or it is temporary; an accepted outsider is appended. Returns true only when the final
   * UI notification fires.
   */
  protected boolean setValueInternal(ChoiceObject value, boolean forceUINotification)
  {
    boolean fireNotifyStateUpdated = false;

    if (currentChoice == value)
    {
      return fireNotifyStateUpdated;
    }

    if (!getChoicesInternal().contains(value))
    {
      if (!canEnterAnyValue() && !isTemporaryChoice(value))
      {
        editorFieldUIObserverLord.notifyStateUpdated();
        return fireNotifyStateUpdated;
      }
      if (value != null)
      {
        availableChoices.add(value);
      }
      fireNotifyStateUpdated = true;
    }

    currentChoice = value;
    // Revalidating before notifying value-change observers means any of them reading getError sees
    // the error for the new choice.
    revalidate();
    editorFieldValueChangeObserverLord.notifyValueChanged();

    // A dropped temporary choice changes the list the UI shows, so it forces a UI notification.
    if (removeTemporaryChoices(currentChoice))
    {
      fireNotifyStateUpdated = true;
    }

    if (forceUINotification)
    {
      fireNotifyStateUpdated = true;
    }

    if (fireNotifyStateUpdated)
    {
      editorFieldUIObserverLord.notifyStateUpdated();
    }

    return fireNotifyStateUpdated;
  }

  protected void addAvailableChoice(ChoiceObject choice)
  {
    if (availableChoices == null)
    {
      // getChoices builds the list through getChoicesInternal, so availableChoices is non-null
      // after this call.
      getChoices(); // initializes available choices
    }
    availableChoices.add(choice);

    editorFieldUIObserverLord.notifyStateUpdated();
  }


  /**
   * Subclasses return true so unmatched values leave the field with no choice instead of the first
   * or current one.
   */
  protected boolean setToNullIfNewValueNotFound()
  {
    return false;
  }

  /**
   * Exact text match over all choices comes first; otherwise, when any value may be entered, a
   * fresh choice is created and recorded as temporary, so repeated calls with unmatched text each
   * add a new object.
   */
  @Override
  public ChoiceObject getChoice(String value)
  {
    if (value == null)
    {
      return null;
    }

    ChoiceObject choice = getExactChoiceFromText(value);
    if (choice != null)
    {
      return choice;
    }

    if (canEnterAnyValue())
    {
      ChoiceObject choiceObject = createChoiceFromTextualValue(value);
      temporaryChoices.add(choiceObject);
      return choiceObject;
    }

    return null;
  }

  /**
   * Autocomplete runs only when the caret is at the end of the text. With choices "Red" and
   * "Green", typing "gr" with caret 2 selects Green and returns results of (Green, 2, 5); "xyz"
   * with no match yields a temporary choice built from the text.
   */
  @Override
  public TypedTextResults setValueViaTypedText(String fullText, int caretPosition, boolean autoComplete)
  {
    TypedTextResults results = null;
    ChoiceObject choice = getExactChoiceFromText(fullText);
    if (choice == null)
    {
      if (autoComplete && caretPosition == fullText.length())
      {
        results = findMatchForAutoComplete(fullText, caretPosition, areAutoCompleteMatchesCaseSensitive());
      }
      if (results != null)
      {
        choice = (ChoiceObject) results.getCurrentChoice();
      }
      else
      {
        choice = createChoiceFromTextualValue(fullText);
        if (choice != null)
        {
          temporaryChoices.add(choice);
        }
      }
    }

    if (results == null)
    {
      results = new TypedTextResults(choice);
    }

    // setValueInternal accepts a temporary choice even when canEnterAnyValue is false, and its
    // identity check makes re-selecting the current choice a no-op.
    setValue(choice);

    return results;
  }


  /**
   * Matches the text before the caret, or all of it for caret -1, as a prefix of each choice's
   * toString, case-folded unless case-sensitive; the first match in list order wins. A caret
   * beyond the text lands in the catch and yields null.
   */
  private TypedTextResults findMatchForAutoComplete(String fullText, int caretPosition, boolean isCaseSensitive)
  {
    if (fullText == null || fullText.length() == 0)
    {
      return null;
    }

    String textToMatch = null;
    if (caretPosition == -1)
    {
      textToMatch = fullText;
    }
    else
    {
      try
      {
        textToMatch = fullText.substring(0, caretPosition);
      }
      catch(Exception e)
      {
        e.printStackTrace();
        return null;
      }
    }

    // An empty prefix would match every choice, so it gives no suggestion.
    if (textToMatch.length() == 0)
    {
      return null;
    }

    if (!isCaseSensitive)
    {
      textToMatch = textToMatch.toLowerCase();
    }


    List<ChoiceObject> choices = getChoices();
    for (ChoiceObject choiceObject : choices)
    {
      String itemStr = choiceObject.toString();
      if (itemStr != null)
      {
        if (!isCaseSensitive)
        {
          itemStr = itemStr.toLowerCase();
        }
        if (itemStr.startsWith(textToMatch))
        {
          return new TypedTextResults(choiceObject, caretPosition, itemStr.length());
        }
      }
    }

    return null;
  }

  protected boolean areAutoCompleteMatchesCaseSensitive()
  {
    return false;
  }


  /**
   * Compares by identity, so only the exact object just selected survives; a true result makes
   * setValueInternal notify the UI.
   */
  private boolean removeTemporaryChoices(ChoiceObject keepThisChoice)
  {
    boolean madeAnyChanges = false;
    Iterator<ChoiceObject> iterator = temporaryChoices.iterator();
    while (iterator.hasNext())
    {
      ChoiceObject generatedChoiceObject = iterator.next();
      if (generatedChoiceObject != keepThisChoice)
      {
        availableChoices.remove(generatedChoiceObject);
        iterator.remove();
        madeAnyChanges = true;
      }
    }

    return madeAnyChanges;
  }

  protected boolean isTemporaryChoice(ChoiceObject choiceObject)
  {
    return temporaryChoices.contains(choiceObject);
  }


  /**
   * Searches getAllChoices, so in the options subclass it also finds choices hidden from the
   * visible list.
   */
  public ChoiceObject getChoiceFromChoiceValue(InternalValue value)
  {
    if (value == null)
    {
      return null;
    }

    for (ChoiceObject choice: getAllChoices())
    {
      if (equals(value, choice))
      {
        return choice;
      }
    }

    return null;
  }

  protected boolean equals(InternalValue value, ChoiceObject choice)
  {
    if (choice == null)
    {
      return value == null;
    }

    return areEqual(value, choice.getValue());
  }

  /**
   * Two nulls are equal; one null never equals a non-null value.
   */
  protected boolean areEqual(InternalValue value1, InternalValue value2)
  {
    if (value1 == null || value2 == null)
    {
      return value2 == value1;
    }
    else
    {
      return value1.equals(value2);
    }
  }

  /**
   * Unlike getChoiceFromChoiceValue, this searches only getChoicesInternal, the visible list in
   * the options subclass, and calls value.equals directly instead of the overridable equals hook.
   */
  @Override
  public ChoiceObject getExactChoice(InternalValue value)
  {
    if (value == null)
    {
      return null;
    }

    for (ChoiceObject choice: getChoicesInternal())
    {
      if (value.equals(choice.getValue()))
      {
        return choice;
      }
    }

    return null;
  }

  /**
   * Exact, case-sensitive comparison with each choice's toString across all choices.
   */
  public ChoiceObject getExactChoiceFromText(String value)
  {
    if (value == null)
    {
      return null;
    }

    for (ChoiceObject choice: getAllChoices())
    {
      if (value.equals(choice.toString()))
      {
        return choice;
      }
    }

    return null;
  }

  /**
   * Case-insensitive prefix test on the wrapped value's toString, not the choice's own; "re"
   * matches a choice whose value prints as "Red". Choices with a null value are skipped.
   */
  public ChoiceObject getChoiceThatStartsWith(String value)
  {
    value = value.toLowerCase();

    for (ChoiceObject choice: getChoicesInternal())
    {
      InternalValue choiceValue = choice.getValue();
      if (choiceValue != null)
      {
        String text = choiceValue.toString().toLowerCase();
        if (text.startsWith(value))
        {
          return choice;
        }
      }
    }

    return null;
  }

  abstract public ChoiceObject createChoiceFromTextualValue(String textualValue);
  abstract public ChoiceObject createChoiceFromInternalValue(InternalValue internalValue);





  /////////////////////////////////////////
  //  getChoice methods
  /////////////////////////////////////////




  @Override
  public List<ChoiceObject> getChoices()
  {
    // being able to notify when this value changes would be handy
    return Collections.unmodifiableList(getChoicesInternal());
  }

  protected List<ChoiceObject> getChoicesInternal()
  {
    if (availableChoices == null)
    {
      availableChoices = buildChoiceListInternal();
    }

    return availableChoices;
  }

  protected List<ChoiceObject> getAllChoices()
  {
    // subclasses that filter the visible choices override this to return every choice
    return getChoicesInternal();
  }

  /**
   * When no built choice has a value equal to the original value, the original choice, or a
   * subclass-created choice for that value, is appended so the stored value stays selectable. A
   * null original value matches any choice whose value is null.
   */
  private List<ChoiceObject> buildChoiceListInternal()
  {
    List<ChoiceObject> choices = buildChoiceList();

    boolean hasAMatch = false;
    for (Iterator<ChoiceObject> iter = choices.iterator(); iter.hasNext() && !hasAMatch; )
    {
      ChoiceObject choice = iter.next();
      hasAMatch = equals(choice.getValue(), originalChoiceValue);
    }

    if (!hasAMatch)
    {
      if (originalChoice != null)
      {
        choices.add(originalChoice);
      }
      else if (originalChoiceValue != null)
      {
        ChoiceObject choiceObject = createChoiceFromInternalValue(originalChoiceValue);
        if (choiceObject != null)
        {
          choices.add(choiceObject);
        }
      }
    }



    return choices;
  }

  protected boolean equals(InternalValue internalValue1, InternalValue internalValue2)
  {
    if (internalValue1 == null || internalValue2 == null)
    {
      return internalValue1 == internalValue2;
    }
    return internalValue1.equals(internalValue2);
  }

  /**
   * The returned list is appended to in place by buildChoiceListInternal and later calls, so it
   * must be modifiable.
   */
  abstract protected List<ChoiceObject> buildChoiceList();

  /**
   * The next access rebuilds the list through buildChoiceList.
   */
  public void resetAvailableChoices()
  {
    availableChoices = null;
    editorFieldUIObserverLord.notifyStateUpdated();
  }



  /**
   * Only a switch between having and not having an error notifies the editor and UI; replacing one
   * error with another updates the field silently. Returns true when it notified.
   */
  protected boolean revalidate()
  {
    boolean errorsDidExist = error != null;
    error = validate();
    boolean errorsStillExist = error != null;

    if (errorsDidExist != errorsStillExist)
    {
      propertiesEditor.errorStatusChanged();
      editorFieldUIObserverLord.notifyStateUpdated();
      return true; // return that we did perform an update
    }

    return false;
  }

  @Override
  public EditorFieldError getError()
  {
    return error;
  }

  abstract protected EditorFieldError validate();

  /**
   * Goes through getChoices, so in the options subclass only visible choices count.
   */
  protected boolean containsChoice(ChoiceObject choiceObject)
  {
    return getChoices().contains(choiceObject);
  }
  
  /**
   * Gives an empty string with no error, otherwise " Error: " followed by the level and message.
   */
  protected String dumpErrorForDebugPurposes()
  {
    if (error == null)
    {
      return "";
    }

    return " Error: " + error.getErrorLevel().toString() + " - " + error.getMessage();
  }



  @Override
  public void cleanup()
  {
    editorFieldUIObserverLord.removeAllObservers();
    editorFieldValueChangeObserverLord.removeAllObservers();
  }

  @Override
  public void addEditorFieldUI(EditorFieldUI editorFieldUI)
  {
    editorFieldUIObserverLord.addEditorFieldUIObserver(editorFieldUI);
  }

  @Override
  public void removeEditorFieldUI(EditorFieldUI editorFieldUI)
  {
    editorFieldUIObserverLord.removeEditorFieldUIObserver(editorFieldUI);
  }
  @Override
  public void addEditorFieldValueChangeObserver(EditorFieldValueChangeObserver valueChangeObserver)
  {
    editorFieldValueChangeObserverLord.addEditorFieldValueChangeObserverObserver(valueChangeObserver);
  }

  @Override
  public void removeEditorFieldValueChangeObserver(EditorFieldValueChangeObserver valueChangeObserver)
  {
    editorFieldValueChangeObserverLord.removeEditorFieldValueChangeObserverObserver(valueChangeObserver);
  }


  @Override
  public boolean isEnabled()
  {
    return isEnabled;
  }

  /**
   * Observers are notified only when the flag actually changes.
   */
  public void setEnabled(boolean enabled)
  {
    boolean changed = this.isEnabled != enabled;
    this.isEnabled = enabled;
    if (changed)
    {
      editorFieldUIObserverLord.notifyStateUpdated();
    }
  }

  @Override
  public boolean isValidCharacter(char character)
  {
    return true;
  }

  public void addChoiceRemovalObserver(ChoiceRemovalObserver<ChoiceObject> observer)
  {
    choiceRemovalObservers.add(observer);
  }

  public void removeChoiceRemovalObserver(ChoiceRemovalObserver<ChoiceObject> observer)
  {
    choiceRemovalObservers.remove(observer);
  }

  /**
   * The current choice is never removed; such a call is silently ignored.
   */
  protected void removeChoice(ChoiceObject choiceObject)
  {
    if (currentChoice == choiceObject)
    {
      return;
    }

    availableChoices.remove(choiceObject);

    for (Iterator<ChoiceRemovalObserver<ChoiceObject>> iterator = choiceRemovalObservers.iterator(); iterator.hasNext(); )
    {
      ChoiceRemovalObserver<ChoiceObject> choiceRemovalObserver = iterator.next();
      try
      {
        choiceRemovalObserver.removeChoice(choiceObject);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  protected ChoiceObject find(ListUtil.Criteria<ChoiceObject> criteria)
  {
    // Reads the field directly, so this does not trigger the lazy list build.
    return ListUtil.find(availableChoices, criteria);
  }





  /**
   * Implemented by listeners that must drop a choice when removeChoice removes it from the list.
   */
  public interface ChoiceRemovalObserver<ChoiceObject>
  {
    void removeChoice(ChoiceObject choice);
  }

}
