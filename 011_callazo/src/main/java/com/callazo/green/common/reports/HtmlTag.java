package com.callazo.green.common.reports;

/**
 * Enumeration of HTML Tag strings used in generating HTML content.
 */
public enum HtmlTag {
    /**
     * Constant names are written as tag names verbatim, so they must stay lowercase.
     */
    html, head, title, table, body, caption, colgroup, col, tr, td, div, span, br, thead,
    tbody, th, style, img, h1, h2, h3, h4, h5, hr, p;
}
