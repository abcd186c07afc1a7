// Stand-in for the host platform: names the database a statement runs on (here always the one store).
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
    }
}
