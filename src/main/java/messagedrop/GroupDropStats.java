package messagedrop;

//The dropped messages of a shared subscription group
public class GroupDropStats extends DropStats {
}
