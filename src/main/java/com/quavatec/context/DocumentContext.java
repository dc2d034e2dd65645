package com.quavatec.context;

import com.quavatec.core.DocumentOutput;

import java.util.Vector;

/**
 * The style outputs (rule lists) registered with one DocumentReader, in the
 * order they were made; later ones win.
 */
public class DocumentContext
{
  /**
   * The index order is the registration order, which applyStyles walks so that later outputs
   * override earlier ones.
   */
  Vector outputs = new Vector(4);

  public void add(DocumentOutput output) {
    outputs.addElement(output);
  }

  public int size() {
    return outputs.size();
  }

  public DocumentOutput get(int i) {
    return (DocumentOutput) outputs.elementAt(i);
  }
}
