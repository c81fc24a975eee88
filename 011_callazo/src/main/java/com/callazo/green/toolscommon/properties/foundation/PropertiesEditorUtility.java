package com.callazo.green.toolscommon.properties.foundation;

import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.SelfSavingEditorField;

import java.util.Iterator;
import java.util.List;

/**
 * This class is used for some common functions performed on all PropertiesEditor objects.  If you get frustrated
 * because you've written the same properties editor code in different projects, then add it to this class.
 *
 */
public class PropertiesEditorUtility
{
    public static boolean hasMadeChanges( List<? extends EditorField> editorFields )
    {
        for ( EditorField editorField : editorFields )
        {
            if ( editorField.hasMadeChanges() )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * This method should always called from the swing event dispatching thread.
     */
    public static <A> boolean saveEditorFields( List<? extends SelfSavingEditorField<A>> editorFields, A argument )
    {
        for ( SelfSavingEditorField<A> editorField : editorFields )
        {
            // Unchanged fields are skipped. A non-null result from save means failure, and fields
            // saved before it stay saved.
            if( editorField.hasMadeChanges() &&
                editorField.save( argument ) != null )
            {
                // A field failed to save; stop instead of continuing with a partially saved configuration.
                return false;
            }
        }
        return true;
    }

    /**
     * Convenience method that dumps all of the errors from all of the passed in fields into a single string.
     *
     * @return A string containing all errors from all of the registered fields.  Returns an empty string if there are no errors.
     */
    public static String dumpErrors( List<? extends EditorField> editorFields )
    {
        StringBuilder builder = new StringBuilder();
        EditorFieldError editorFieldError;
        for ( EditorField editorField : editorFields )
        {
            editorFieldError = editorField.getError();
            if ( editorFieldError != null )
            {
                builder.append( "Field: " );
                builder.append( editorField.toString() );
                builder.append( " Error Message: '" );
                builder.append( editorFieldError.getMessage() );
                builder.append( "' Error Level: " );
                builder.append( editorFieldError.getErrorLevel() );
                builder.append( "\n" );
            }
        }
        return builder.toString();
    }






    /**
     * Repeats the edit action while the user accepts and the editor still has a fatal error, up to 20 attempts.
     */
    public static <E extends PropertiesEditor> boolean editUntilValidOrCanceled( E editor, EditAction<E> editAction )
    {
        int counter = 0;
        boolean userAccepted = false;
        do
        {
            userAccepted = editAction.performEdit( editor );
            counter++;

        } while ( userAccepted && editor.getMostSevereError() == ErrorLevel.Fatal && counter < 20 );

        if ( !userAccepted )
        {
            return false;
        }

        // Accepted but still fatal after the last attempt counts as failure.
        return editor.getMostSevereError() != ErrorLevel.Fatal;
    }


    public interface EditAction<E extends PropertiesEditor>
    {
        public boolean performEdit( E editor );
    }
}
