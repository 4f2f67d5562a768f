import com.selreto.RandomDefault;

/**
 * A short tour of the library's public API.
 */
public class Example {
    public static void main(String[] args) {
        RandomDefault random = new RandomDefault(42);
        System.out.println("Random draw: " + random.nextDouble());
    }
}
