/*
 * Sorts a slash-separated code, passed in as VIN, into a series label from its first and last
 * numeric segments. The two parse helpers split on "/" and return sentinel values when the input
 * is short or unparseable. getSeriesName applies its rules in a fixed order, so the first matching
 * rule wins.
 */
package com.garvilia.jb4_mobile;

public class EngineSeries {
  
  /**
   * Returns null for null input or input shorter than 6 characters; otherwise always returns a
   * label.
   */
  public static String getSeriesName(String VIN){
    String series = null;
    if(VIN != null && VIN.length() >= 6){
      int firstSegment = parseFirstSegment(VIN);
      int lastSegment = parseLastSegment(VIN);
      
      int[] fSeries = new int[]{ 1, 2, 3, 4, 6, 7, 8, 9, 10, 12, 13, 14, 16, 17, 19, 24, 41, 48, 
          58, 63, 64, 65 };
      int[] eSeries = new int[]{ 5, 18, 70 };
      int[] vwaudi = new int[]{ 60, 76 };
      int[] infinite = new int[]{ 50, 20, 21, 22, 61 };
      
      // Tested first, so a last segment of 2 or 12 wins over every list below: first 5 with last 2
      // gives N54, not N55.
      if(lastSegment == 2 || lastSegment == 12 || firstSegment == 30) {
        series = "E Series - N54";
      }
      else if(contains(eSeries, firstSegment)) {
        series = "E Series - N55";
      }
      else if( contains(fSeries, firstSegment) || (firstSegment == 11 && lastSegment == 5 ) ) {
        series = "F Series - ALL";
      }
      else if(contains(infinite, firstSegment)){
        series = "Infiniti/Other";
      }
      else if(contains(vwaudi, firstSegment)){
        series = "VW/Audi";
      }
      else {
        series = "Other";
      }
    }
    
    return series;
  }
  
  private static boolean contains(int[] c, int chk){
    for(int val : c){
      if(val == chk){
        return true;
      }
    }
    
    return false;
  }
  
  public static int parseLastSegment(String VIN){
    int lastSegment = -1;
    
    if(VIN != null && VIN.length() >= 6){
      // Past the length check a parse failure leaves 0, not -1, so -1 only means null or short
      // input.
      lastSegment = 0;
      try {
        String[] stuff = VIN.split("/");
              
        if(stuff.length == 3){
          lastSegment = Integer.parseInt(stuff[2]);
        }
        else {
          // With no slash the whole string is the only segment, so "123456" parses as both first
          // and last segment 123456.
          lastSegment = Integer.parseInt(stuff[stuff.length - 1]);
        }
      }
      catch (Exception ex) { }
    }
    
    return lastSegment;
  }
  
  public static int parseFirstSegment(String VIN){
    int firstSegment = -1;
    
    if(VIN != null && VIN.length() >= 6){
      try {
        String[] stuff = VIN.split("/");
              
        // A non-numeric first segment leaves the -1 sentinel, which matches none of the lists.
        firstSegment = Integer.parseInt(stuff[0]);
      }
      catch (Exception ex) { }
    }
    
    return firstSegment;
  }
}
