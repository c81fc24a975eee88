/*
 * Holds the arguments of one WLABEL call (chart name, label name and new text), and sendData
 * writes that text to the named chart on the calling sheet. The label name picks the target:
 * "range" plus a number sets that series name, "axis" plus a letter and an optional number sets an
 * axis title, and anything else sets the chart title. Failures other than ZombieException are
 * traced, reported against the sheet's book and turned into a false result.
 */
package com.callazo.green.f1j;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.f1j.addin.FuncContext;
import com.f1j.ss.Book;
import com.f1j.ss.GRChart;
import com.f1j.ss.Sheet;

class LabelContext extends AbstractAddinContext
{
	private static final CJTrace trace = new CJTrace(LabelContext.class);
	/**
	 * The name of the chart we want to modify.
	 */
	public String chartName = null;
	/**
	 * The name of the label we want to set
	 */
	public String labelName = null;
	/**
	 * The value of the label that we want to set
	 */
	public String labelValue = null;
	public Sheet sheet;

	public LabelContext(FuncContext fc)
	{
		chartName = AbstractAddinContext.getText(fc.getArgument(0));
		// Lowercased so the prefix checks in sendData also match "Range1" and "AXISX".
		labelName = AbstractAddinContext.getText(fc.getArgument(1)).toLowerCase();
		sheet = AbstractAddinContext.getSheet(fc);
		labelValue = AbstractAddinContext.getText(fc.getArgument(2));
		associatedAddin = "WLABEL";
		descriptor = "modifying label " + labelName + " for chart named " + chartName;
	}

	@Override
	public boolean sendData()
	{
		boolean success = true;
		try
		{
			GRChart grChart = AbstractAddinContext.getChart(sheet, chartName);
			if (grChart == null)
			{
				throw new Exception("invalid chart");
			}

			// Choose what to set from the kind of label requested
			if (labelName.indexOf("range") == 0)
			{
				// The prefix sits at index 0, so the number starts at index 5; "range2" gives 2,
				// which selects series index 1.
				String rangeNumberString = labelName.substring(labelName.indexOf("range") + 5);
				int rangeNumber = Integer.parseInt(rangeNumberString) - 1;     // Subtraction neccesary - ranges are 0 based.
				grChart.setSeriesName(rangeNumber, labelValue);
			}
			else if (labelName.indexOf("axis") == 0)
			{
				// The letter after "axis" picks the type, with "x" giving 0 and any other letter
				// 1, and the rest is an optional 1-based number; "axisy2" sets axis 1 of type 1,
				// and "axisx" axis 0 of type 0. A bare "axis" has no letter, so substring throws
				// and the call is reported as failed.
				String axisTypeString = labelName.substring(labelName.indexOf("axis") + 4, labelName.indexOf("axis") + 5);
				short axisType = axisTypeString.equals("x") ? (short) 0 : (short) 1;
				String axisNumberString = labelName.substring(labelName.indexOf("axis") + 5);
				int axisNumber = 0;
				if (!axisNumberString.equals(""))
				{
					// A suffix that is not a number makes parseInt throw, which the general catch
					// reports.
					axisNumber = Integer.parseInt(axisNumberString) - 1;
				}
				grChart.setAxisTitle(axisType, axisNumber, labelValue);
			}
			else
			{
				grChart.setTitle(labelValue);
			}
		}
		catch (CoreDataSession.ZombieException ex)
		{
			// Rethrown ahead of the general catch so it is not turned into a false result.
			throw ex;
		}
		catch (Exception ex)
		{
            trace.error(ex.toString());
			ReportingManager.addErrorMessage("WLABEL function call failed for chart named " + chartName + ": " + ex.toString(), getBook());
			success = false;
		}

		return success;
	}

	@Override
	public Book getBook()
	{
		return sheet.getBook();
	}

	@Override
	public String toString()
	{
		return chartName + ":" + labelName;
	}
}
