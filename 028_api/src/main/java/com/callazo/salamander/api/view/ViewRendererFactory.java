/*
 * Factory interface through which an implementation supplies new view renderers.
 */
package com.callazo.salamander.api.view;

public interface ViewRendererFactory {

    ViewRendererAPI createViewRenderer();
}
