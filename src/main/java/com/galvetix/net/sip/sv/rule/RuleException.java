package com.galvetix.net.sip.sv.rule;

/**
 * Thrown when a matched rule can not be deployed; carries the rule name and the cause.
 */
public class RuleException extends Exception {
  private String nameRule;

  public RuleException(String nameRule, Throwable cause) {
    super(cause == null ? nameRule : nameRule + ": " + cause.getMessage(), cause);
    this.nameRule = nameRule;
  }

  public String getRuleName() {
    return nameRule;
  }

  /**
   * @return the innermost cause, or this exception when there is no cause
   */
  public Throwable getRootCause() {
    Throwable t = this;
    while (t.getCause() != null && t.getCause() != t) {
      t = t.getCause();
    }
    return t;
  }
}
