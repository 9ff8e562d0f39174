import edu.ucla.ccb.graphshifts.GraphShifts;
import edu.ucla.ccb.graphshifts.image.ImageUtilities;
import edu.ucla.ccb.graphshifts.image.ScalarImageF3;
import edu.ucla.ccb.graphshifts.observers.ShiftProcessVoyeur;
import edu.ucla.ccb.graphshifts.observers.ShiftSequenceMaker;

/**
 * Labels an image by a graph shifts run with both observers attached. Run from the project root:
 * LabelImage IMAGE OUTPUT_PREFIX CLASS_MEANS LAMBDA SHIFTS, e.g.
 * LabelImage examples/two-regions.png target/two 30,200 50 0,20
 */
public class LabelImage {
	public static void main(String [] args) {
		ScalarImageF3 image = ImageUtilities.readViaImageIO(args[0]);

		String [] values = args[2].split(",");
		float [] means = new float[values.length];
		String labels = "";
		for (int i = 0; i < values.length; i++) {
			means[i] = Float.parseFloat(values[i]);
			// Builds the label list 0..K-1 joined by commas, one label per mean: means 30,200 give
			// "0,1".
			labels += (i > 0 ? "," : "") + i;
		}

		// The hierarchy always gets two block layers here; only the means and lambda come from the
		// arguments.
		GraphShifts gs = new GraphShifts(image, means, Float.parseFloat(args[3]), 2);
		gs.addObserver(new ShiftProcessVoyeur(image, "examples/labels.cmap", args[1], args[4], "xy,0,fxy,0,zv", labels));
		gs.addObserver(new ShiftSequenceMaker(image, 0, 0.5f, args[1] + "-frame%05d.png", means.length, 10));

		System.out.println(gs.run() + " shifts taken");
	}
}
