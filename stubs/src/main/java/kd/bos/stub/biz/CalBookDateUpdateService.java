// Stand-in for the cost-accounting module's service that moves the book date of its accounting records: that module
// is not here, so the stand-in prints the call on the console.
package kd.bos.stub.biz;

import java.util.Collection;
import java.util.Date;

import kd.bos.stub.Console;
import kd.bos.stub.Values;

public class CalBookDateUpdateService {

    private CalBookDateUpdateService() {
    }

    public static void updateRecordBookDate(Collection<?> billIds, Date closeDate) {
        Console.note("fi/cal updateRecordBookDate " + billIds.size() + " bills, close date " + Values.text(closeDate));
    }
}
