/*
 * Parses numbers leniently: any failure is logged and yields 0. Integers are parsed as doubles and
 * then truncated.
 */
package com.garvilia.jb4_mobile;

public class NumberParser {
  public static double parseDouble(String str){
    double d = 0.0;
    
    try{
      d = Double.parseDouble(str);
    }
    catch (Exception ex){
      ex.printStackTrace();
      DWMainActivity.writeLogLine(ex.toString());
    }
    
    return d;
  }
  
  public static int parseInt(String str){
    // The cast truncates toward zero, so "3.9" gives 3 and "-2.5" gives -2.
    return (int)NumberParser.parseDouble(str);
  }
}
