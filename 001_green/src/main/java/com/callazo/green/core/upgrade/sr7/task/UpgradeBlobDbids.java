/*
 * Reuses the sr8 UpgradeBlobDbids task unchanged within the sr7 task package.
 */
package com.callazo.green.core.upgrade.sr7.task;

public class UpgradeBlobDbids extends com.callazo.green.core.upgrade.sr8.task.UpgradeBlobDbids
{
}
