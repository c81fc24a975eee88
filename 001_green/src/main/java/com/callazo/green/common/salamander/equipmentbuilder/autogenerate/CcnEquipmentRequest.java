/*
 * Holds the settings for one render: the properties list, the unit flag, the target paths and
 * which outputs to generate. serialize turns them into the XML element that
 * CcnEquipmentBuilder.render sends to the server as one line.
 */
package com.callazo.green.common.salamander.equipmentbuilder.autogenerate;

import com.callazo.green.common.salamander.SalamanderUtility;
import com.callazo.green.common.salamander.ccn.CcnProperties;
import com.callazo.green.common.salamander.ccn.CcnPropertiesUtility;

import java.util.List;

public class CcnEquipmentRequest
        {
            /**
             * Turned into the pic-def child element by CcnPropertiesUtility during serialize.
             */
            private List<CcnProperties> ccnPropertiesList;
            private boolean isMetric;
            private String logicPath;
            private String viewPath;
            private boolean makeDotLogic;
            private boolean makeDotEquipment;
            private boolean makeEiw;
            /**
             * Stored for callers only; serialize does not write it, so it never reaches the
             * server.
             */
            private EquipmentBuilderObserver observer;

            public List<CcnProperties> getCcnProperties() {
                return ccnPropertiesList;
            }

            public void setCcnPropertiesList(List<CcnProperties> ccnPropertiesList) {
                this.ccnPropertiesList = ccnPropertiesList;
            }

            public boolean isMetric() {
                return isMetric;
            }

            public void setMetric(boolean metric) {
                isMetric = metric;
            }

            public boolean isMakeDotLogic() {
                return makeDotLogic;
            }

            public void setMakeDotLogic(boolean makeDotLogic) {
                this.makeDotLogic = makeDotLogic;
            }

            public boolean isMakeDotEquipment() {
                return makeDotEquipment;
            }

            public void setMakeDotEquipment(boolean makeDotEquipment) {
                this.makeDotEquipment = makeDotEquipment;
            }

            public boolean isMakeEiw() {
                return makeEiw;
            }

            public void setMakeEiw(boolean makeEiw) {
                this.makeEiw = makeEiw;
            }

            public String getLogicPath() {
                return logicPath;
            }

            public void setLogicPath(String logicPath) {
                this.logicPath = logicPath;
            }

            public String getViewPath() {
                return viewPath;
            }

            public void setViewPath(String viewPath) {
                this.viewPath = viewPath;
            }

            public EquipmentBuilderObserver getObserver() {
                return observer;
            }

            public void setObserver(EquipmentBuilderObserver observer) {
                this.observer = observer;
            }

            /**
             * Builds a "request" root with the pic-def element first, then six properties in a
             * fixed order; the key names are what the server reads, and the reply reuses
             * "logic-path", "view-path" and "make-dot-logic". Renaming a key here breaks that
             * exchange.
             */
            public org.dom4j.Element serialize(){
                org.dom4j.Element root = SalamanderUtility.createDocument("request");

                org.dom4j.Element picDef = CcnPropertiesUtility.createPicDefElement(ccnPropertiesList);
                root.add(picDef);

                SalamanderUtility.writeProperty(root, "is-metric", isMetric);
                SalamanderUtility.writeProperty(root, "logic-path", logicPath);
                SalamanderUtility.writeProperty(root, "view-path", viewPath);
                SalamanderUtility.writeProperty(root, "make-dot-logic", makeDotLogic);
                SalamanderUtility.writeProperty(root, "make-dot-equipment", makeDotEquipment);
                SalamanderUtility.writeProperty(root, "make-eiw", makeEiw);
                return root;
            }
        }
