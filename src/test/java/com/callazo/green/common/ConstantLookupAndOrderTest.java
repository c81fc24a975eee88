package com.callazo.green.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.callazo.green.common.comm.MediaType;

public class ConstantLookupAndOrderTest
{
   /** MediaType finds its constants by string form through Constant.findConstant. */
   @Test
   public void mediaTypeIsFoundByItsStringForm()
   {
      assertSame(MediaType.MS_TP, MediaType.fromString("MS/TP"));
      assertSame(MediaType.CCN, MediaType.fromString("ccn"));
      // An unknown string gives UNKNOWN rather than an exception.
      assertSame(MediaType.UNKNOWN, MediaType.fromString("token-ring"));
      assertEquals("bacnet/ip", MediaType.BACNET_IP.toString());
   }

   @Test
   public void findConstantMatchesTheWholeStringFormWithCase() throws Exception
   {
      Constant lower = new Constant("alpha");
      // alphabet comes first, so a prefix match would return the wrong constant.
      Constant[] list = { new Constant("alphabet"), lower };
      assertSame(lower, Constant.findConstant(list, "alpha"));
      try
      {
         // A lookup that differs only in case finds nothing and throws CJDataValueException.
         Constant.findConstant(list, "ALPHA");
         fail("lookup ignored case");
      }
      catch (CJDataValueException expected)
      {
      }
   }

   @Test
   public void constantsSortByStringFormAndNumericConstantsByNumber()
   {
      List<Constant> constants = new ArrayList<Constant>(Arrays.asList(
            new Constant("~schedules"), new Constant("driver"), new Constant("#eventtemplates")));
      Collections.sort(constants);
      // Sorting is by character code: '#' is 0x23, 'd' is 0x64 and '~' is 0x7E.
      assertEquals("[#eventtemplates, driver, ~schedules]", constants.toString());

      List<NumericConstant> numbers = new ArrayList<NumericConstant>(Arrays.asList(
            new NumericConstant("a", 10), new NumericConstant("b", -2), new NumericConstant("c", 3)));
      // Sorting goes by number, not name: b (-2), c (3), a (10). By name, a would come first.
      Collections.sort(numbers);
      assertEquals(-2, numbers.get(0).intValue());
      assertEquals(10, numbers.get(2).intValue());
   }
}
