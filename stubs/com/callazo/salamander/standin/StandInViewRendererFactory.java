/*
 * Stand-in for the outside view renderer (the graphics host behind ViewRendererFactory), not the
 * real thing. It starts and stops, renders nothing: every view operation reports false or is
 * refused.
 */
package com.callazo.salamander.standin;

import com.callazo.salamander.api.permissions.FilePermissionsGroup;
import com.callazo.salamander.api.view.ViewCreatorInteraction;
import com.callazo.salamander.api.view.ViewEntity;
import com.callazo.salamander.api.view.ViewFileRendererGenerator;
import com.callazo.salamander.api.view.ViewRendererAPI;
import com.callazo.salamander.api.view.ViewRendererFactory;
import com.callazo.salamander.api.view.ViewSaveInteraction;
import com.callazo.salamander.api.view.ViewType;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

public class StandInViewRendererFactory implements ViewRendererFactory {
    public ViewRendererAPI createViewRenderer() {
        return new Renderer();
    }

    private static UnsupportedOperationException notHere(String what) {
        return new UnsupportedOperationException(what + " needs the outside view renderer, which this stand-in is not");
    }

    static class Renderer implements ViewRendererAPI {
        private boolean running;

        public String getWebrootLocation() {
            throw notHere("getWebrootLocation");
        }

        public boolean initialize() {
            running = true;
            return true;
        }

        public boolean stop() {
            running = false;
            return true;
        }

        public boolean createNewView(ViewCreatorInteraction vci) {
            return false;
        }

        public boolean addSymbolToActiveView(InputStream imageInputStream, Locale locale) {
            return false;
        }

        public boolean saveView(ViewSaveInteraction saveInteraction, boolean saveAs, String path, boolean newTitle, boolean includeResources) {
            return false;
        }

        public boolean closeView() {
            return false;
        }

        public void embedEquipmentXml(Element targetRoot) {
            throw notHere("embedEquipmentXml");
        }

        public void setPermissions(ViewFileRendererGenerator fileRendGen, FilePermissionsGroup permissionsGroup) {
            throw notHere("setPermissions");
        }

        public boolean openView(File file, String refName, ViewType viewType) {
            return false;
        }

        public List<ViewEntity> getViewEntities() {
            throw notHere("getViewEntities");
        }

        public boolean setViewSizeWithNavigationTree(ViewType viewType) {
            return false;
        }

        public boolean setViewSizeWithoutNavigationTree(ViewType viewType) {
            return false;
        }

        public boolean setViewSize(ViewType viewType, int width, int height) {
            return false;
        }

        public void addContentToBacview(InputStream inputStream) throws Exception {
            throw notHere("addContentToBacview");
        }

        public Rectangle createTextControl(Point ulCorner, String text) {
            throw notHere("createTextControl");
        }

        public Rectangle createSingleLineTextControl(Point ulCorner, String text, String ID, String helpField) {
            throw notHere("createSingleLineTextControl");
        }

        public Rectangle createSingleLineTextControlWithLink(Point ulCorner, String text, String ID, String helpField, String linkType, String refName) {
            throw notHere("createSingleLineTextControlWithLink");
        }

        public boolean addSingleAlarmToActiveBacview(ViewRendererAPI.GenericBacviewAlarm alarm) {
            return false;
        }

        public boolean addListOfAlarmsToActiveBacview(List<ViewRendererAPI.GenericBacviewAlarm> alarms) {
            return false;
        }

        public InputStream streamCjvEntry(byte[] entryName) throws Exception {
            throw notHere("streamCjvEntry");
        }

        public File extractPreviewImage(File cjvFilePath, File entry) throws Exception {
            throw notHere("extractPreviewImage");
        }

        public Dimension getTargetResolution(InputStream stream) throws Exception {
            throw notHere("getTargetResolution");
        }

        public List<String> getImagePaths() {
            throw notHere("getImagePaths");
        }

        public void showUI() {
            throw notHere("showUI");
        }
    }
}
