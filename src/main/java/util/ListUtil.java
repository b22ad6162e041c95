package util;

import java.util.ArrayList;
import java.util.List;

public class ListUtil {

    /**
     * Splits the list into numberOfChunks contiguous subList views backed by the source, with the
     * first (size % numberOfChunks) chunks one longer. For example, 7 items in 3 chunks gives
     * sizes 3, 2 and 2. A chunk count of zero throws ArithmeticException.
     */
    public static List<List<String>> createBatchOfArrays(List<String> array, int numberOfChunks) {
        // composing an array of sizes of small arrays ( to know where to slice the big array )
        int listSize = array.size();
        int mainChunkSize = listSize / numberOfChunks;
        int remainder = listSize - (mainChunkSize * numberOfChunks);

        List<Integer> sizes = new ArrayList<>();
        for (int i = 0; i < numberOfChunks; i++) {
            sizes.add(mainChunkSize);
        }
        for (int i = 0; i < remainder; i++) {
            sizes.set(i, sizes.get(i) + 1);
        }

        List<Integer> idx = new ArrayList<>();

        // composing an array of locations (in big array) From where to slice the big array
        int current = 0;
        for (int i = 0; i < numberOfChunks; i++) {
            idx.add(current);
            current += sizes.get(i);
        }
        idx.add(current);

        List<List<String>> result = new ArrayList<>();

        for (int i = 0; i < numberOfChunks; i++) {
            result.add(array.subList(idx.get(i), idx.get(i + 1)));
        }

        return result;
    }
}
