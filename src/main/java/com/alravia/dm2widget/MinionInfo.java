/*
 * Pairs a speech-bubble text with an animation number, both fixed by the constructor.
 */
package com.alravia.dm2widget;

public class MinionInfo
{
  public int animationNr;
  public String bubbleText;

  public MinionInfo(String bubbleText, int animationNr)
  {
    this.bubbleText = bubbleText;
    this.animationNr = animationNr;
  }
}
