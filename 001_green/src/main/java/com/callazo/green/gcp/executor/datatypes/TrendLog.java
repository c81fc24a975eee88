/*
 * Trend log settings: enable, interval, buffer size and threshold, plus event text and
 * acknowledgement flags. The underscore-prefixed fields can be addressed as ~name in slash paths,
 * because path resolution maps a leading tilde to an underscore.
 */
package com.callazo.green.gcp.executor.datatypes;

public class TrendLog extends GQLAccessibleBase {

    public boolean log_enable;
    public int log_interval;
    public int buffer_size;
    public int notification_threshold;
    public String _event_category;
    public String _event_template;
    public String _event_alarm_text;
    public String _event_return_text;
    public boolean _event_is_alarm_source;
    public boolean _event_alarm_acked;
    public boolean _event_return_acked;
    public boolean _event_is_critical;

}
