/*
 * Names CCN device kinds by PIC prefix and, for i-Vu device managers, by definition name and model
 * name, and classifies each kind for routing and discovery. Constants built with only a PIC have
 * empty definition and model names, which makes isIvuDeviceManager false for them. isRouter,
 * isProgrammableIvuDeviceManager and isBacnetDiscoverable build on that test. Each valueOf lookup
 * scans values() in declaration order, skips constants whose compared name is empty, and falls
 * back to CCN_GENERIC or IVU_GENERIC when nothing matches.
 */
package com.callazo.green.comm.ccn;

public enum CcnDeviceType{

    /**
     * The two generic constants have empty names, so no lookup ever matches them; they are reached
     * only as fallbacks.
     */
    CCN_GENERIC("")
   ,CCN_ETHERNET_INTERFACE("100EN")
   ,CCN_COMFORT_CONTROLLER("64CC")
   ,CCN_UNIVERSAL_CONTROLLER("125UX")
   ,IVU_GENERIC("","","")
   ,IVU_ROUTER("100RT","ivu_router","i-Vu CCN Router")
   ,IVU_LINK("100LK", "ivu_link", "i-Vu Link")
   ,IVU_PSM("100CP", "psm", "PSM")
   ,IVU_PSM_IO("100PC", "psm-io", "PSM-IO")
   ,IVU_INTEGRATOR("146AL", "ivui", "i-Vu Integrator")
   ,IVU_EMBED_ROUTER("100ST", "ivuexpi", "cVu-ccn2")
    ;


    String pic;
    /**
     * Left empty by the one-argument constructor, and that emptiness is what isIvuDeviceManager
     * tests.
     */
    String alcDefinitionName="";
    String alcModelName="";

    private CcnDeviceType(String pic, String definitionName, String alcModelName){
        this.pic = pic;
        this.alcDefinitionName = definitionName;
        this.alcModelName = alcModelName;
    }

    private CcnDeviceType(String pic){
        this.pic = pic;
    }

    public String getCcnPic(){
        return this.pic;
    }

    public String getBacnetDefinitionName(){
        return this.alcDefinitionName;
    }

    public String getBacnetModelName(){
        return this.alcModelName;
    }

    public boolean isProgrammableController(){
        return (this==CCN_COMFORT_CONTROLLER
                || this==CCN_UNIVERSAL_CONTROLLER);
    }

    /**
     * Excludes the router, integrator and embedded router from the device managers, which leaves
     * link, PSM and PSM-IO.
     */
    public boolean isProgrammableIvuDeviceManager(){
        return isIvuDeviceManager()
                && this!=IVU_ROUTER
                && this!= IVU_INTEGRATOR
                && this!= IVU_EMBED_ROUTER;
    }

    public boolean isRouter(){
        return (isIvuDeviceManager()||this==CCN_ETHERNET_INTERFACE);
    }

    /**
     * IVU_GENERIC has an empty definition name, so it is not counted as a device manager.
     */
    public boolean isIvuDeviceManager(){
        return (!getBacnetDefinitionName().isEmpty());
    }

    public boolean isLinkingRouter(){
        return (this==IVU_LINK);
    }

    public boolean isCcnDiscoverable(){
        return (this!=IVU_PSM &&
                this!=IVU_PSM_IO &&
                this!= IVU_EMBED_ROUTER &&
                this!= IVU_INTEGRATOR);
    }

    public boolean isCcnDiscoverableIfDeviceManagerAlreadyExists(){
        return (
                this==IVU_PSM
                 || this==IVU_PSM_IO
                );
    }

    public boolean isBacnetDiscoverable(){
        // IVU_GENERIC is discoverable even though it fails the device-manager test below.
        if(this==IVU_GENERIC) {
            return true;
        }
        return (isIvuDeviceManager()
                &&this!=IVU_ROUTER
                &&this!=IVU_LINK
                && this!= IVU_EMBED_ROUTER
                && this!= IVU_INTEGRATOR);

    }

    /**
     * Needs an exact, case-sensitive match; a null or empty name gives IVU_GENERIC.
     */
    public static CcnDeviceType valueOfDefinitionName(String str){
        if (str==null || str.isEmpty()) return IVU_GENERIC;
        for (CcnDeviceType cdt : CcnDeviceType.values()){
            String defName = cdt.getBacnetDefinitionName();
            if (!defName.isEmpty()){

                if (str.equals(defName)){
                        return cdt;
                }
            }
        }
        return IVU_GENERIC;
    }

    public static CcnDeviceType valueOfBacnetModel(String str){
        if (str==null || str.isEmpty()) return IVU_GENERIC;
        for (CcnDeviceType cdt : CcnDeviceType.values()){
            String pic = cdt.getBacnetModelName();
            if (!pic.isEmpty()){

                if (str.equals(pic)){
                        return cdt;
                }
            }
        }
        return IVU_GENERIC;
    }


    /**
     * Uses a prefix match, so "100EN" followed by any suffix still gives CCN_ETHERNET_INTERFACE.
     */
    public static CcnDeviceType valueOfCcnModel(String str){
        if (str==null || str.isEmpty()) return CCN_GENERIC;
        for (CcnDeviceType cdt : CcnDeviceType.values()){
            String pic = cdt.getCcnPic();
            if (!pic.isEmpty()){
                if (str.startsWith(pic)){
                        return cdt;
                }
            }
        }
        return CCN_GENERIC;
    }

    public static CcnDeviceType valueOfPic(int picNumber, String picType){
        // For example, 100 and "LK" give "100LK", which is IVU_LINK; an unknown pair gives
        // CCN_GENERIC.
        String pic = picNumber+picType;
        return valueOfCcnModel(pic);

    }



}
