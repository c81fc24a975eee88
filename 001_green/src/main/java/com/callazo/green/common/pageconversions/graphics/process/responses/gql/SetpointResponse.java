/*
 * Converts a source setpoint element into a cjv "setpoint" element, or drops it. The loop checks
 * the bands labels, image paths and primitive attributes, and records a level-2 audit message for
 * each problem it finds. The primitive values also give a shared microblock path and may mark the
 * setpoint as legacy. A problem setpoint is removed from the parent. Any other setpoint gets its
 * microblock and a mode chosen from the heatoccprimid value and the legacy flag.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.gql;

import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.jdom.Attribute;
import org.jdom.Element;

public class SetpointResponse extends GqlResponse
{
    /**
     * Splits primitive attribute values into their comma-separated fields.
     */
    private static final Pattern comma = Pattern.compile(",");

    /**
     * The bandslabels value must equal this string exactly, with the same case, order and no extra
     * spaces, or the setpoint is flagged as a problem.
     */
    private static final String bandsLabelDefault = "MinDisplayTemp,Heating2,Heating1,Heating,Cooling,FreeStage,Cooling1,Cooling2,MaxDisplayTemp";

    @Override
    protected void process(Element sourceElement, Element parentElement, IRuleManager ruleManager, ProcessMemory memory)
    {
        Element setpoint = createCjvElement("setpoint");
        // The element is attached before any checks run, so a problem setpoint must be removed
        // again at the end of the loop.
        parentElement.addContent(setpoint);

        setpoint.setAttribute("id", OutputElementUtilities.generateId("setpoint"));
        processCommonAttributes(sourceElement, setpoint, memory);
        List attrList = sourceElement.getAttributes();
        String globalMbPath=null;
        boolean isProblemSetpoint = false;
        boolean isLegacySetpoint = false;
        Iterator iter=attrList.iterator();
        // Attributes are visited in the source element's own order, so the first primitive that
        // yields a path becomes the reference for all later ones.
        while(iter.hasNext()){
            Attribute attr=(Attribute) iter.next();
            String attrName=attr.getName();
            // The branches are tried in order: an attribute whose name ends in "img" and also
            // contains "prim" is checked only as an image.
            if(attrName.equals("bandslabels")){
                if(!attr.getValue().equals(bandsLabelDefault)){
                    isProblemSetpoint=true;
                    AuditManager.getInstance().addMessage(2, setpoint.getAttributeValue("id"),"The_values_for_the_bandslabels_attribute",null);
                }
            }
            else if(attrName.endsWith("img")) {
                // Any image attribute whose path lacks "/setpt_graphics/" marks the setpoint as a
                // problem.
                if(attr.getValue().indexOf("/setpt_graphics/")==-1){
                    isProblemSetpoint=true;
                    AuditManager.getInstance().addMessage(2, setpoint.getAttributeValue("id"),"The_values_for_the_images_attributes",null);
                }
            }
            else if(attrName.indexOf("prim")>-1){
                // For example, "mb1,x" gives the path "mb1", while "null,a/b/c" gives "a/b", the
                // text before the last slash of the second field.
                String[] splitPrimInfo=comma.split(attr.getValue());
                String mbPath=null;
                if(splitPrimInfo[0]!=null){
                    if(splitPrimInfo[0].equalsIgnoreCase("null")){
                        if(splitPrimInfo.length>1 && splitPrimInfo[1]!=null){
                            // A second field with no slash marks the setpoint as a problem.
                            int lastSlash=splitPrimInfo[1].lastIndexOf("/");
                            if(lastSlash>-1){
                                // Worked example: for the field "a/b/c", lastSlash is 3, so the
                                // path is "a/b".
                                mbPath=splitPrimInfo[1].substring(0,lastSlash);
                            }
                            else{
                                isProblemSetpoint=true;
                                AuditManager.getInstance().addMessage(2, setpoint.getAttributeValue("id"),"The_values_for_the_primitive_attributes",null);
                            }
                        }
                    }
                    else{
                        mbPath=splitPrimInfo[0];
                    }
                }

                if(globalMbPath==null){
                    // globalMbPath stays null until some primitive yields a path, and that path
                    // becomes the reference.
                    globalMbPath=mbPath;
                }
                else{
                    // A later primitive that produced null is not compared, as a first one that
                    // produced null is not.
                    if(mbPath!=null && !mbPath.equals(globalMbPath)){
                       // A mismatch on currenttempprim alone marks the setpoint as legacy and is
                       // not treated as a problem. Every other mismatch is audited and rejects the
                       // setpoint.
                       if(attrName.equalsIgnoreCase("currenttempprim")){
                           isLegacySetpoint=true;
                       }
                       else {
                           isProblemSetpoint = true;
                           AuditManager.getInstance().addMessage(2, setpoint.getAttributeValue("id"), "The_values_for_the_primitive_attributes", null);
                       }
                    }
                }
            }



        }

        // Several problems can be audited before this point, because the loop keeps going after
        // the first one.
        if (isProblemSetpoint){
            parentElement.removeContent(setpoint);
            return;
        }

        String heatOccPrim = sourceElement.getAttributeValue("heatoccprimid");
        // "hopo," is matched with case, but ",effective" is matched after lowercasing, so
        // "x,Effective" still counts as effective.
        if (!isLegacySetpoint && heatOccPrim != null && heatOccPrim.indexOf("hopo,")>-1){
            isLegacySetpoint = true;
        }
        boolean isEffective = (heatOccPrim == null) ? false : heatOccPrim.toLowerCase().indexOf(",effective") > -1;




        // The microblock attribute is written only when some primitive yielded a path.
        if (globalMbPath != null)
            setpoint.setAttribute("microblock", globalMbPath);

        // For example, heatoccprimid "p,effective" with no legacy flag gives a read-only effective
        // setpoint. A legacy setpoint, or one that is not effective, gets mode "actual" instead.
        if (isEffective && !isLegacySetpoint){
            setpoint.setAttribute("editable", Boolean.toString(false));
            setpoint.setAttribute("mode", "effective");
        } else
        {
            String heatDemand1Prim = sourceElement.getAttributeValue("heatdemand1prim");
            boolean isShowDemands = false;
            // show-demands is true when heatdemand1prim is present or the setpoint is legacy, even
            // if heatdemand1prim is absent.
            if (heatDemand1Prim != null || isLegacySetpoint)
            {
                isShowDemands = true;
            }
            setpoint.setAttribute("mode", "actual");
            setpoint.setAttribute("show-demands", Boolean.toString(isShowDemands));
        }
    }
}
