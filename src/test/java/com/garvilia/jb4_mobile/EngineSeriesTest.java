/*
 * EngineSeries.getSeriesName maps a firmware string of three slash-separated numbers to a series
 * label, chosen by the first number. Null and the five-character 5/0/2 give no label. An
 * unreadable segment makes parseFirstSegment give -1 and parseLastSegment give 0.
 */
package com.garvilia.jb4_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EngineSeriesTest {

  @Test
  public void classifiesFirmwareByFirstAndLastSegment() {
    assertEquals("E Series - N54", EngineSeries.getSeriesName("5/10/2"));
    assertEquals("E Series - N54", EngineSeries.getSeriesName("30/1/4"));
    assertEquals("E Series - N55", EngineSeries.getSeriesName("18/0/9"));
    assertEquals("F Series - ALL", EngineSeries.getSeriesName("41/3/7"));
    assertEquals("F Series - ALL", EngineSeries.getSeriesName("11/0/5"));
    assertEquals("Infiniti/Other", EngineSeries.getSeriesName("50/1/1"));
    assertEquals("VW/Audi", EngineSeries.getSeriesName("60/1/1"));
    // 11/0/5 and 11/0/6 differ only in the last segment, which moves 11 from a labelled series to
    // Other.
    assertEquals("Other", EngineSeries.getSeriesName("11/0/6"));
  }

  @Test
  public void shortOrMissingVersionHasNoSeries() {
    assertNull(EngineSeries.getSeriesName("5/0/2"));
    assertNull(EngineSeries.getSeriesName(null));
    assertEquals(-1, EngineSeries.parseFirstSegment("ab/0/12"));
    assertEquals(0, EngineSeries.parseLastSegment("55/0/xx"));
  }
}
