/*
 * Runs Sleep with argument 1 and checks that it exits with status 0 after at least one second, JVM
 * start-up included.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SleepTest {

	@Test
	public void esperaLosSegundosIndicadosYAcaba() throws Exception {
		long inicio = System.currentTimeMillis();
		assertEquals(0, new Lanzador("Sleep", "1").espera(30));
		assertTrue(System.currentTimeMillis() - inicio >= 1000);
	}
}
