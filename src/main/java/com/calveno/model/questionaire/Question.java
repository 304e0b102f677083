package com.calveno.model.questionaire;

import java.util.List;

/**
 * One questionnaire question, read with Gson from the questionnaire server's JSON array. The JSON
 * keys are the field names: "id", "text", "group", "order", "required", "type", "defaultvalue",
 * "choices" (array of strings) and "format" (regular expression, may be absent), e.g.
 * {"id":3,"text":"Email","group":1,"order":2,"required":true,"type":"Email","defaultvalue":"",
 * "choices":[],"format":".+@.+"}.
 * type is one of "Free Text", "Email", "Phone Number", "Number", "Choice", "Check". Groups are
 * numbered from 1 and the array lists each group's questions together.
 */
public class Question {

    int id;
    String text;
    int group;
    int order;
    boolean required;
    String type;
    String defaultvalue;
    List<String> choices;
    String format;

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public int getGroup() {
        return group;
    }

    public int getOrder() {
        return order;
    }

    public boolean isRequired() {
        return required;
    }

    public String getType() {
        return type;
    }

    public String getDefaultvalue() {
        return defaultvalue;
    }

    public List<String> getChoices() {
        return choices;
    }

    public String getFormat() {
        return format;
    }
}
