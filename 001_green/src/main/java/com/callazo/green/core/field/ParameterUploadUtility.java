/*
 * Uploads and commits equipment parameters only for attached, non-discovered, non-phantom
 * equipment that has children of the listed types, with ParamUploader deciding whether the upload
 * is committed.
 */
package com.callazo.green.core.field;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.List;

public class ParameterUploadUtility
{
    /**
     * Node types searched for among the equipment's children and among the ancestors of each
     * differing node.
     */
    private static short[] types = new short[]{270, 256};

    private ParameterUploadUtility()
    {
    }

    public static boolean uploadParametersIfPossible(CoreEquipmentNode eq) throws CJException
    {
        if(!eq.isAttached())
        {
            return false;
        }

        if(eq.isDiscovered())
        {
            return false;
        }

        if(eq.isPhantom())
        {
            return false;
        }

        List bafs = eq.getChildrenByType(types);
        if(!bafs.isEmpty())
        {
            ParamUploader consumer = new ParamUploader();

            ParameterUpload.uploadParametersWithCommit(eq, false, false, consumer);
            // The consumer's verdict is returned, so true means the upload was committed.
            return consumer.doCommit();
        }

        return false;
    }

    private static class ParamUploader implements ParameterUpload.ParameterMismatchConsumer
    {
        private boolean foundMismatch = false;
        private boolean shouldCommit = true;
        private Exception exception = null;

        public void process(CoreNode node, String expression, String dbValue, String fieldValue) throws Exception
        {
            if(expression.equals("_VERSION_"))
            {
                // Committing requires a version difference; any other difference with no ancestor
                // of the listed types blocks the commit.
                foundMismatch = true;
            }
            else
            {
                try
                {
                    node.findAncestorOfType(types);
                }
                catch(CoreNotFoundException e)
                {
                    shouldCommit = false;
                }
            }
        }

        /**
         * With no version difference, false is returned even when shouldCommit is still true.
         */
        public boolean doCommit()
        {
            if(foundMismatch)
            {
                return shouldCommit;
            }
            else
            {
                return false;
            }
        }

        public void setError(Exception e)
        {
            exception = e;
        }
    }
}
