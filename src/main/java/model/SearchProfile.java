package model;

import java.util.ArrayList;

/**
 * A profile in the search results, with its interests and programs.
 */
public class SearchProfile {
    public int id;
    public String photoUrl;
    public String questionnaire;
    public String goals = "";
    public int age;
    public String username;
    public int online;
    public int inList;
    public int viewed;
    public ArrayList<Interest> interests = new ArrayList<>();
    public ArrayList<ProgramItem> programs = new ArrayList<>();
}
