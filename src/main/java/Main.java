/**
 * Reads eight positional arguments in generate's order, turns underscores in the name into spaces,
 * and runs generate once; fewer arguments throw ArrayIndexOutOfBoundsException.
 */
public class Main {
    public static void main(String[] args){
        Creater creater = new Creater();
        String folder = args[0];
        String vorlage = args[1];
        String name = args[2];
        name = name.replace("_", " ");
        String lehrjahr = args[3];
        String startweek = args[4];
        String endweek = args[5];
        String year = args[6];
        String user = args[7];
        creater.generate(folder, vorlage, name, lehrjahr, startweek, endweek, year, user);
    }
}
