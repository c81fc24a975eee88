/*
 * Adds a show-only-common filter to the enumeration field: getChoicesInternal returns a visible
 * subset holding the choices marked common plus the current choice, while getAllChoices still
 * returns the full list built by the base class. showOnlyCommon rebuilds that subset and tells
 * each registered options UI. The subset is cached and rebuilt only on the first access or on a
 * toggle, so a later current choice is not re-filtered until then.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *  Makes it even easier to use Enumeration Fields (as compared to AbstractEnumerationEditorField)!
 *
 */
public abstract class AbstractEnumerationWithOptionsEditorField<InternalValue, ChoiceObject extends EnumerationWithOptionsEditorField.EnumerationWithOptionsChoice<InternalValue>>
             extends AbstractEnumerationEditorField<InternalValue, ChoiceObject>
             implements EnumerationWithOptionsEditorField<InternalValue, ChoiceObject>
{
  /**
   * Fields start filtered.
   */
  private boolean isShowingOnlyCommonChoices = true;

  /**
   * When not filtering this is the base list object itself, so choices appended to that list show
   * through without a rebuild.
   */
  private List<ChoiceObject> visibleChoices;
  private List<EnumerationWithOptionsEditorFieldUI> observers = new ArrayList<EnumerationWithOptionsEditorFieldUI>();

  public AbstractEnumerationWithOptionsEditorField(boolean enabled)
  {
    super(enabled);
  }

  @Override
  public void addEditorFieldWithOptionsUI(EnumerationWithOptionsEditorFieldUI editorFieldUI)
  {
    observers.add(editorFieldUI);
  }

  @Override
  public void removeEditorFieldWithOptionsUI(EnumerationWithOptionsEditorFieldUI editorFieldUI)
  {
    observers.remove(editorFieldUI);
  }

  @Override
  public void showOnlyCommon(boolean showCommon)
  {
    if (isShowingOnlyCommonChoices == showCommon)
    {
      return;
    }

    isShowingOnlyCommonChoices = showCommon;

    buildVisibleChoices();

    notifyVisibleOptionsChanged();
  }

  @Override
  public boolean isShowingOnlyCommon()
  {
    return isShowingOnlyCommonChoices;
  }

  /**
   * Overriding this puts base lookups built on getChoicesInternal, such as setValueInternal's
   * membership test and getExactChoice, onto the visible subset.
   */
  @Override
  public List<ChoiceObject> getChoicesInternal()
  {
    if (visibleChoices == null)
    {
      buildVisibleChoices();
    }

    return visibleChoices;
  }

  @Override
  protected List<ChoiceObject> getAllChoices()
  {
    return super.getChoicesInternal();
  }

  /**
   * With A common, B and C not, and C current, the subset is [A, C].
   */
  private void buildVisibleChoices()
  {
    List<ChoiceObject> availableChoices = super.getChoicesInternal();
    if (!isShowingOnlyCommonChoices)
    {
      visibleChoices = availableChoices;
    }
    else
    {
      visibleChoices = new ArrayList<ChoiceObject>();
      ChoiceObject currentChoice = getCurrentChoice();
      for (ChoiceObject choice :  availableChoices)
      {
        if (choice.isCommon() || choice == currentChoice)
        {
          visibleChoices.add(choice);
        }
      }
    }
  }


  @Override
  public void cleanup()
  {
    super.cleanup();

    observers.clear(); // should automatically remove all attached UI
  }

  /**
   * Calls visibleChoicesHaveChanged on each registered options UI.
   */
  public void notifyVisibleOptionsChanged()
  {
    for (Iterator<EnumerationWithOptionsEditorFieldUI> iterator = observers.iterator(); iterator.hasNext(); )
    {
      EnumerationWithOptionsEditorFieldUI editorFieldUI = iterator.next();
      editorFieldUI.visibleChoicesHaveChanged();
    }
  }

}
