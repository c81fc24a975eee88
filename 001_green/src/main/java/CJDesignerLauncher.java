/*
 * Starts the designer by passing the command-line arguments unchanged to DesignerLauncher.main.
 */
import com.callazo.green.f1j.DesignerLauncher;

public class CJDesignerLauncher
{
	public static void main(String[] args)
	{
		DesignerLauncher.main(args);
	}
}
