import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

/**
 * A particle effect, such as the explosion, played at a fine position for the life that
 * Effects.register gives it, one frame each time it is rendered.
 */
public final class Particle {
	public String name;
	public int x, y, z;
	public int life;
	public int age;
	public Mesh mesh = new Mesh();

	public Particle(String name) {
		this.name = name;
	}

	public final void setTexture(Texture2D texture) {
		// Uses texture unit 0 of appearance 0.
		mesh.getAppearance(0).setTexture(0, texture);
	}

	public final void render(Graphics3D g3d) {
		if (!isAlive()) {
			return;
		}
		Transform transform = new Transform();
		transform.postTranslate(x, y, z);
		// Maps the life onto animation time 0-999, e.g. life 16, age 8 → 500. The isAlive check
		// means life is above 0 here.
		mesh.animate(age * 1000 / life);
		g3d.render(mesh, transform);
		// Age advances only when the particle is rendered.
		age++;
	}

	public final boolean isAlive() {
		return age < life;
	}
}
