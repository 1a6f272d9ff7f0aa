/*
 * Serializable named group of instruction strings with a required flag. The constructor starts it
 * with an empty list.
 */
package com.torleza.sprintr.sprinternet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InstructionSet implements Serializable {
    public List<String> instructions;
    public boolean required;
    public String setName;

    public InstructionSet(){
        instructions = new ArrayList<>();
    }
}
